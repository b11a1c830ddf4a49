/*
 * Shows the item only to a logged-in user in the designer group whose session is not flagged
 * obvefen.designer=false, then defers to the superclass page permission check; each earlier check
 * that fails returns false.
 */
package com.obvefen.forms.confluence.permissions;

import com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition;
import com.atlassian.user.EntityException;
import com.obvefen.forms.confluence.FormManager;
import com.opensymphony.xwork.ActionContext;

import java.util.Map;

public class AddFormPermissionCondition extends PagePermissionCondition {

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition#shouldDisplay(java.util.Map)
	 */
	@Override
	public boolean shouldDisplay(Map context) {
		if (context.get("user") == null)
			return false;

		try {
			if (!FormManager.getManager().isInDesignerGroup())
				return false;
		} catch (EntityException e) {
			// A group lookup failure hides the item instead of propagating.
			return false;
		}		

		// hide when the session marks the user as not acting as a designer
		Map session = ActionContext.getContext().getSession();
		if (session == null)
			return false;

		// Only the exact string false hides; an absent flag lets the check continue.
		if ("false".equals(session.get("obvefen.designer")))
			return false;

		return super.shouldDisplay(context);
	}
}
