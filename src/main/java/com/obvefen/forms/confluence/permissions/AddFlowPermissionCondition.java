/*
 * Shows the item only to a logged-in user whose session is not flagged obvefen.designer=false and
 * who passes PermissionsUtil.checkFlowsPermissions, then defers to the superclass page permission
 * check; any failed step hides it.
 */
package com.obvefen.forms.confluence.permissions;

import com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition;
import com.opensymphony.xwork.ActionContext;

import java.util.Map;

public class AddFlowPermissionCondition extends PagePermissionCondition {

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition#shouldDisplay(java.util.Map)
	 */
	@Override
	public boolean shouldDisplay(Map context) {
		if (context.get("user") == null)
			return false;

		// hide when the session marks the user as not acting as a designer
		Map session = ActionContext.getContext().getSession();
		if (session == null)
			return false;

		if ("false".equals(session.get("obvefen.designer")))
			return false;

		// Fails on a non-FLOWS edition, missing designer membership or any service error.
		if (!PermissionsUtil.checkFlowsPermissions())
			return false;	
		
		return super.shouldDisplay(context);
	}
}
