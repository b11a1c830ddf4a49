package com.obvefen.forms.confluence.permissions;

import com.atlassian.user.EntityException;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.obvefen.forms.confluence.FormManager;
import com.obvefen.forms.confluence.Helper;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionsUtil {
    protected static final Log LOG = LogFactory.getLog(PermissionsUtil.class);

    /**
     * @return true if the user is in the designer group and the user's tenant
     * has the FLOWS edition; false otherwise or on any error.
     */
	public static boolean checkFlowsPermissions() {
	    try {
	        if (!FormManager.getManager().isInDesignerGroup())
	            return false;

	        // fetch the current tenant info from the server
		    FormsService fs = FormManager.getManager().getFormsService();
		    // Asks the server on every call; the tenant comes from the current user name.
		    AutoLoginUserInfo alui = fs.getAutoLoginUserInfo(Helper.getTenantId(FormManager.getManager().getUserName()));
		    // Only an exact "FLOWS" edition qualifies; any other or null edition gives false.
		    if ("FLOWS".equals(alui.edition))
				return true;
				
		    return false;
		} catch (ServiceException e) {
			LOG.error(e);
			return false;
		} catch (IOException e) {
			LOG.error(e);
			return false;
		} catch (EntityException e) {
			LOG.error(e);
			return false;
		}
	}
}
