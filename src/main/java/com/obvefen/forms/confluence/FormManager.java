/*
 * Keeps the plug-in's settings in java.util.prefs under this package's user node, so they outlive
 * restarts of the host, and hands out signed-in FormsService objects. Two kinds of service are
 * cached. One is signed in as the tenant admin. The others are one per Confluence user, each
 * signed in with the admin credentials on that user's behalf. unsetAdminFormsService drops both
 * kinds, so the next call signs in again with the current settings. The group checks go through
 * the injected GroupManager, which must be set before they are used.
 */
package com.obvefen.forms.confluence;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeTemplateFeed;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.TaskFeed;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

/**
 * The plug-in's component: its settings, kept across restarts of the host, and the forms
 * services it signs in with. Confluence creates it and hands it its components through the
 * setters; {@link #getManager()} serves that instance.
 */
public class FormManager {

    /**
     * The most recently constructed instance; it is null until the host builds one.
     */
    private static FormManager manager;

    private final Preferences settings = Preferences.userNodeForPackage(FormManager.class);

    private GroupManager groupManager;

    private FormsService adminFormsService;

    /** the services acting for Confluence users, by user name, kept until unsetAdminFormsService() */
    private final Map<String, FormsService> userFormsServices = new ConcurrentHashMap<String, FormsService>();

    public FormManager() {
        manager = this;
    }

    public static FormManager getManager() {
        return manager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    private String get(String key) {
        return settings.get(key, null);
    }

    private void set(String key, String value) {
        // Preferences.put rejects null values, so null removes the key instead, and the getter
        // then reports null again.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /**
     * Each getter below returns null while its key has never been set or has been cleared.
     */
    public String getFormServer() {
        return get("formServer");
    }

    public void setFormServer(String url) {
        set("formServer", url);
    }

    public String getCFServerExtUrl() {
        return get("cfServerExtUrl");
    }

    public void setCFServerExtUrl(String url) {
        set("cfServerExtUrl", url);
    }

    public String getFormsServerExtUrl() {
        return get("formsServerExtUrl");
    }

    public void setFormsServerExtUrl(String url) {
        set("formsServerExtUrl", url);
    }

    public String getUserName() {
        return get("userName");
    }

    public void setUserName(String userName) {
        set("userName", userName);
    }

    public String getPassword() {
        return get("password");
    }

    public void setPassword(String password) {
        set("password", password);
    }

    public String getDesignerGroup() {
        return get("designerGroup");
    }

    public void setDesignerGroup(String group) {
        set("designerGroup", group);
    }

    public String getUsersGroup() {
        return get("usersGroup");
    }

    public void setUsersGroup(String group) {
        set("usersGroup", group);
    }

    public String getDebugMode() {
        return get("debugMode");
    }

    public void setDebugMode(String debugMode) {
        set("debugMode", debugMode);
    }

    public List<String> getAvailableGroups() throws EntityException {
        List<String> names = new ArrayList<String>();
        // Names come back in the order the group manager yields its groups.
        for (Group group : groupManager.getGroups()) {
            names.add(group.getName());
        }
        return names;
    }

    private boolean isInGroup(String groupName) throws EntityException {
        User user = AuthenticatedUserThreadLocal.getUser();
        // False when the group setting is unset or nobody is signed in on this thread, so requests
        // without a user never count as members.
        return groupName != null && user != null && groupManager.hasMembership(groupManager.getGroup(groupName), user);
    }

    public boolean isInDesignerGroup() throws EntityException {
        return isInGroup(getDesignerGroup());
    }

    public boolean isInUsersGroup() throws EntityException {
        return isInGroup(getUsersGroup());
    }

    private FormsService newFormsService() throws IOException {
        URL url = new URL(getFormServer());
        // getPort is -1 when the URL names no port, so an https address without one resolves to
        // 443 and an http one to 80. An unset formServer setting gives new URL(null), which throws
        // MalformedURLException.
        return new FormsService(url.getProtocol(), url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(), null);
    }

    /**
     * @return a service signed in as the tenant admin, kept until {@link #unsetAdminFormsService()}
     */
    public synchronized FormsService getTenantAdminFormsService() throws IOException, ServiceException {
        // The field is assigned only after login succeeds, so a failed login leaves it null and
        // the next call signs in again. Sharing the lock with unsetAdminFormsService keeps a reset
        // from interleaving with a sign-in.
        if (adminFormsService == null) {
            FormsService fs = newFormsService();
            fs.login(getUserName(), getPassword());
            adminFormsService = fs;
        }
        return adminFormsService;
    }

    public synchronized void unsetAdminFormsService() {
        adminFormsService = null;
        // The per-user services are dropped as well, since they were signed in with the admin
        // credentials.
        userFormsServices.clear();
    }

    /**
     * @return a service acting for the current Confluence user, signed in with the tenant admin's
     *         credentials (the user is made on the forms server when it is new); kept for the user
     *         until {@link #unsetAdminFormsService()}
     */
    public FormsService getFormsService() throws IOException, ServiceException {
        User user = AuthenticatedUserThreadLocal.getUser();
        // A signed-in user is required here, unlike isInGroup, which tolerates none; the cache is
        // keyed by user name.
        FormsService fs = userFormsServices.get(user.getName());
        if (fs == null) {
            fs = newFormsService();
            // Signs in with the stored admin name and password but under this user's name; the
            // remaining arguments are the same fixed values for every user.
            fs.loginAs(user.getName(), getUserName(), getPassword(), true, null, null, null, null, null);
            userFormsServices.put(user.getName(), fs);
        }
        return fs;
    }

    /**
     * @return the current user's application for Confluence forms, made when it is missing
     */
    public ApplicationEntry getApplicationEntry() throws IOException, ServiceException {
        FormsService fs = getFormsService();
        ApplicationFeed apps = fs.getFeed(fs.getFeedURL(ApplicationFeed.class), ApplicationFeed.class);
        for (ApplicationEntry app : apps.getEntries()) {
            // The first application whose title equals the name is returned, so any later one with
            // the same title is never used.
            if (AddFormAction.CONFLUENCE_APP_NAME.equals(app.getTitle().getPlainText())) {
                return app;
            }
        }
        ApplicationEntry app = new ApplicationEntry();
        app.setTitle(new PlainTextConstruct(AddFormAction.CONFLUENCE_APP_NAME));
        // insert posts the new application to the feed and returns the server's copy of it.
        return apps.insert(app);
    }

    /**
     * @return the form type, or null when the server has none with that id
     */
    public FormTypeEntry getFormTypeEntry(String id) throws IOException, ServiceException {
        FormsService fs = getFormsService();
        try {
            return fs.getEntry(fs.getEntryURL(FormTypeEntry.class, id), FormTypeEntry.class);
        } catch (ResourceNotFoundException e) {
            return null;
        }
    }

    public FormTypeTemplateFeed getFormTypeTemplateFeed() throws IOException, ServiceException {
        FormsService fs = getFormsService();
        return fs.getFeed(fs.getFeedURL(FormTypeTemplateFeed.class), FormTypeTemplateFeed.class);
    }

    /**
     * @return the embed URL of the current user's task list, with the given parameters
     */
    public String getTaskListEmbedURL(Map<String, Object> params) throws IOException, ServiceException {
        FormsService fs = getFormsService();
        // A task feed without an embed link gives null instead of throwing.
        Link link = fs.getFeed(fs.getFeedURL(TaskFeed.class), TaskFeed.class).getTaskListEmbedLink(params);
        return link == null ? null : link.getHref();
    }
}
