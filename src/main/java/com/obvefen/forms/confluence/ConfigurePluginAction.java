/*
 * Backs the plugin's admin configuration page. On a plain view it copies the settings held by
 * FormManager into its own properties for display. On a submit (a non-empty action parameter) it
 * validates the entered values, normalises the three URLs, writes every setting into FormManager
 * and then checks them against the form server. If that check fails, the settings snapshotted at
 * the start of execute are written back to both FormManager and the form fields. The Confluence
 * group list is loaded on every call, and outcomes reach the page only through errorMessage and
 * formMessage, since execute always returns success.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.user.EntityException;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Properties are filled from request parameters through the public setters before execute runs,
 * and the page reads them back through the getters.
 */
public class ConfigurePluginAction extends ConfluenceActionSupport {

    private static final Log LOG = LogFactory
            .getLog(ConfigurePluginAction.class);

    /**
     * Set from the submitted form; null or empty means the request only displays the current
     * settings.
     */
    private String action;

    /**
     * Initial value only; on a display request execute overwrites it with FormManager's stored
     * value, even if that value is null.
     */
    private String formServerURL = "http://www.obvefen.com";

    /**
     * Hold the values bound to the page fields; errorMessage and formMessage carry the result of
     * execute back to the page.
     */
    private String cfServerURL, cfServerExtURL, formsServerExtURL, userName,
            password, errorMessage, formMessage, designerGroup, usersGroup,
            debugMode;

    private ApplicationFeed applicationFeed;

    private List<String> groups;

    public String getActionName(String fullClassName) {
        return "Configure Obvefen Plugin";
    }

    /**
     * Reads every current setting first so they can be restored if the new ones fail verification;
     * this snapshot must happen before any setter on FormManager is called.
     */
    public String execute() {
        String formServer = FormManager.getManager().getFormServer();
        String lCfServerExtUrl = FormManager.getManager().getCFServerExtUrl();
        String lFormsServerExtUrl = FormManager.getManager()
                .getFormsServerExtUrl();
        String username = FormManager.getManager().getUserName();
        String password = FormManager.getManager().getPassword();
        String designerGroup = FormManager.getManager().getDesignerGroup();
        String usersGroup = FormManager.getManager().getUsersGroup();
        String debugMode = FormManager.getManager().getDebugMode();
        // A submitted group of "_" is treated as no group, so a designer group of "_" ends up
        // stored as null.
        if ("_".equals(getDesignerGroup()))
            setDesignerGroup(null);

        if ("_".equals(getUsersGroup()))
            setUsersGroup(null);
        // If the groups cannot be listed, the page still renders with a null group list and the
        // error, and nothing is saved, even on a submit.
        try {
            setGroups(FormManager.getManager().getAvailableGroups());
        } catch (EntityException e) {
            setGroups(null);
            setErrorMessage("Unable to get the list of confluence groups: "
                    + e.getMessage());
            LOG.error("Unable to get the list of confluence groups", e);
            setApplicationFeed(null);
            return "success";
        }
        if (action != null && action.length() > 0) {
            // getFormServerURL maps null to an empty string, so trim cannot meet null; an entry of
            // only spaces trims to empty and is rejected.
            String eFormServer = getFormServerURL().trim();
            if (eFormServer == null || eFormServer.length() == 0) {
                setErrorMessage("Please enter a obvefen Server URL.");
                return "success";
            }
            if (getUserName() == null || getUserName().length() == 0) {
                setErrorMessage("Please enter a tenant admin user name.");
                return "success";
            }

            // Helper derives the tenant id from the user name; an empty result or the value "d" is
            // rejected with a hint about the expected admin@tenant form.
            String tenantId = Helper.getTenantId(getUserName());
            if (tenantId == null || tenantId.length() == 0
                    || tenantId.equals("d")) {
                setErrorMessage("The user name must be the tenant admin for a tenant configured for Confluence e.g. admin@mytenant.example");
                return "success";
            }
            // The checks run in a fixed order (server URL, user name, tenant, password) and stop
            // at the first failure, so only one message is shown.
            if (getPassword() == null || getPassword().length() == 0) {
                setErrorMessage("Please enter the tenant admin user password.");
                return "success";
            }

            if (eFormServer != null && eFormServer.length() > 0) {
                if (!eFormServer.endsWith("/"))
                    eFormServer += "/";
                if (eFormServer.indexOf("://") == -1)
                    eFormServer = "http://" + eFormServer;
            }
            String eCFServerExtURL = getCfServerExtURL().trim();
            if (eCFServerExtURL != null && eCFServerExtURL.length() > 0) {
                if (!eCFServerExtURL.endsWith("/"))
                    eCFServerExtURL += "/";
                if (eCFServerExtURL.indexOf("://") == -1)
                    eCFServerExtURL = "http://" + eCFServerExtURL;
            }
            String eFormsServerURL = getFormsServerExtURL().trim();
            if (eFormsServerURL != null && eFormsServerURL.length() > 0) {
                if (!eFormsServerURL.endsWith("/"))
                    eFormsServerURL += "/";
                if (eFormsServerURL.indexOf("://") == -1)
                    eFormsServerURL = "http://" + eFormsServerURL;
            }

            // The settings are stored before verification because verifyConfiguration reads the
            // user name from FormManager, not from this action.
            FormManager.getManager().setFormServer(eFormServer);
            FormManager.getManager().setCFServerExtUrl(eCFServerExtURL);
            FormManager.getManager().setFormsServerExtUrl(eFormsServerURL);
            FormManager.getManager().setUserName(getUserName());
            FormManager.getManager().setPassword(getPassword());
            FormManager.getManager().setDesignerGroup(getDesignerGroup());
            FormManager.getManager().setUsersGroup(getUsersGroup());
            FormManager.getManager().setDebugMode(getDebugMode());

            if (!verifyConfiguration()) {
                // restore the previously stored settings and reset the form
                // fields to them after a failed attempt
                FormManager.getManager().setFormServer(formServer);
                FormManager.getManager().setCFServerExtUrl(lCfServerExtUrl);
                FormManager.getManager().setFormsServerExtUrl(lFormsServerExtUrl);
                FormManager.getManager().setUserName(username);
                FormManager.getManager().setPassword(password);
                FormManager.getManager().setDesignerGroup(designerGroup);
                FormManager.getManager().setUsersGroup(usersGroup);
                FormManager.getManager().setDebugMode(debugMode);
                // Clears the admin service held by FormManager, which verification obtained while
                // the rejected settings were stored.
                FormManager.getManager().unsetAdminFormsService();
                setFormServerURL(formServer);
                setCfServerExtURL(lCfServerExtUrl);
                setFormsServerExtURL(lFormsServerExtUrl);
                setUserName(username);
                setPassword(password);
                setDesignerGroup(designerGroup);
                setUsersGroup(usersGroup);
                setDebugMode(debugMode);
            }
        } else {
            // Display request: fill the fields from the stored settings so the page shows them.
            setFormServerURL(formServer);
            setCfServerExtURL(lCfServerExtUrl);
            setFormsServerExtURL(lFormsServerExtUrl);
            setUserName(username);
            setPassword(password);
            setDesignerGroup(designerGroup);
            setUsersGroup(usersGroup);
            setDebugMode(debugMode);
        }

        return "success";
    }

    /**
     * Returns true only when the tenant admin service answers and reports a security manager whose
     * name contains DelegatingSecurityManager. The admin service is unset before being obtained
     * again, so the one used here is requested after the new settings were written. On success it
     * clears errorMessage and sets formMessage; on failure it leaves a message in errorMessage.
     */
    private boolean verifyConfiguration() {
        boolean ok = false;
        try {
            FormManager.getManager().unsetAdminFormsService();
            FormsService fs = FormManager.getManager()
                    .getTenantAdminFormsService();
            AutoLoginUserInfo alui = fs.getAutoLoginUserInfo(Helper
                    .getTenantId(FormManager.getManager().getUserName()));
            // A null security manager name counts as invalid, the same as a name without the
            // expected text.
            if (alui.securityManagerName == null
                    || !alui.securityManagerName
                            .contains("DelegatingSecurityManager")) {
                setErrorMessage("Tenant: " + alui.tenantId
                        + " has invalid security manager: "
                        + alui.securityManagerName);
                return false;
            }
            setErrorMessage(null);
            setFormMessage("Plugin configuration successfully updated");
            ok = true;
        } catch (ServiceException e) {
            // The message includes the server's response body as well as the exception message.
            setErrorMessage("Could not connect to form server with supplied credentials. Got: "
                    + e.getMessage() + ". " + e.getResponseBody());
        } catch (IOException e) {
            setErrorMessage("Could not connect to form server with supplied credentials. Got: "
                    + e.getMessage());
            e.printStackTrace();
        }
        return ok;
    }

    public String getDesignerGroup() {
        return designerGroup;
    }

    /**
     * An empty string is stored as null, so a blank group and no group are the same thing
     * downstream; the users group setter does the same.
     */
    public void setDesignerGroup(String designerGroup) {
        if (designerGroup != null && designerGroup.length() == 0)
            designerGroup = null;
        this.designerGroup = designerGroup;
    }

    public String getUsersGroup() {
        return usersGroup;
    }

    public void setUsersGroup(String usersGroup) {
        if (usersGroup != null && usersGroup.length() == 0)
            usersGroup = null;
        this.usersGroup = usersGroup;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public void setAction(String sAction) {
        action = sAction;
    }

    public String getAction() {
        return action;
    }

    public void setFormServerURL(String formServerURL) {
        this.formServerURL = formServerURL;
    }

    /**
     * Null becomes an empty string so execute can call trim without a null check; the two external
     * URL getters follow the same rule.
     */
    public String getFormServerURL() {
        return (formServerURL == null ? "" : formServerURL);
    }

    public String getCfServerURL() {
        return (cfServerURL == null ? "" : cfServerURL);
    }

    public void setCfServerURL(String cfServerURL) {
        this.cfServerURL = cfServerURL;
    }

    public String getCfServerExtURL() {
        return (cfServerExtURL == null ? "" : cfServerExtURL);
    }

    public void setCfServerExtURL(String cfServerExtURL) {
        this.cfServerExtURL = cfServerExtURL;
    }

    public String getFormsServerExtURL() {
        return (formsServerExtURL == null ? "" : formsServerExtURL);
    }

    public void setFormsServerExtURL(String formsServerExtURL) {
        this.formsServerExtURL = formsServerExtURL;
    }

    /**
     * Unlike the URL getters, this returns null as is; execute checks for null before length, and
     * the password getter behaves the same way.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ApplicationFeed getApplicationFeed() {
        return applicationFeed;
    }

    public void setApplicationFeed(ApplicationFeed appFeed) {
        applicationFeed = appFeed;
    }

    public void setErrorMessage(String sErrorMessage) {
        errorMessage = sErrorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setFormMessage(String sFormMessage) {
        formMessage = sFormMessage;
    }

    public String getFormMessage() {
        return formMessage;
    }

    public String getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }
}
