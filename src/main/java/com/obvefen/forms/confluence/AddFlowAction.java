package com.obvefen.forms.confluence;

import com.obvefen.forms.client.FormTypeEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

/**
 * This is the action that obvefen AddForm Macro UI will invoke to add a new obvefen flow.
 */
public class AddFlowAction extends AddFormAction {

    /**
     * Key of the localized action name.
     */
    public static final String ACTION_NAME_KEY = AddFlowAction.class.getName() + ".action.name";

    /**
     * OVERRIDE.
     * Gets the name of the action being executed.
     */
    @Override
    public String getActionName(String fullClassName) {
        // Returns the same fixed name whatever class name is passed.
        return "Add Flow";
    }
    
    /**
     * OVERRIDE.
     * This is a confluence-only method. Get the error message for action name.
     */
    @Override
    public String getText(String key) {
        // Only this class's own key is answered here. Any other key goes to the parent, so the
        // parent's key still yields "Add Form".
        if (ACTION_NAME_KEY.equals(key)) {
            return "Add Flow";
        }
        return super.getText(key);
    }
    
    /**
     * OVERRIDE.
     * Sets the form type to a flow.
     */
    @Override
    protected void setEntryKind(FormTypeEntry formtypeEntry) {
        // Apart from the feed loaded for the select page, this kind value is the only difference
        // from adding a form.
        formtypeEntry.setKind("FLOW");
    }
    
    /**
     * OVERRIDE.
     * Gets the flow feed. 
     */
    @Override
    protected void setFeeds() throws IOException, ServiceException {
        // Only the flow feed is loaded. The template feed is not set here, so getFttFeed stays
        // null on the select page.
        setFtFeed(getApplicationEntry().getFlowTypeFeed());
    }

}
