/*
 * Shows the item to a logged-in user with a session, returning true at once when the session flags
 * obvefen.designer as true; otherwise the user must be in the users group and pass the superclass
 * page permission check.
 */
package com.obvefen.forms.confluence.permissions;

import com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition;
import com.atlassian.user.EntityException;
import com.obvefen.forms.confluence.FormManager;
import com.opensymphony.xwork.ActionContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddTaskListPermissionCondition extends PagePermissionCondition {
	protected static final Log LOG = LogFactory.getLog(AddTaskListPermissionCondition.class);

	/* (non-Javadoc)
	 * @see com.atlassian.confluence.plugin.descriptor.web.conditions.PagePermissionCondition#shouldDisplay(java.util.Map)
	 */
	@Override
	public boolean shouldDisplay(Map context) {
		if (context.get("user") == null)
			return false;

		// designers always see it; others need to be in the users group
		Map session = ActionContext.getContext().getSession();
		if (session == null)
			return false;

		if ("true".equals(session.get("obvefen.designer"))) {
			// This early return skips both the users-group check and the page permission check.
			return true;
		}

		try {
			if (!FormManager.getManager().isInUsersGroup())
				return false;
		} catch (EntityException e) {
			// Lookup failures are logged and then hide the item.
			LOG.error(e);
			return false;
		}
		
		return super.shouldDisplay(context);
	}
}
