package com.obvefen.forms.confluence.util;

import java.util.regex.Pattern;

public class ConfluenceConstants {

	/**
	 * Name of the root element of the obvefen submission data.
	 */
	public static final String _DATA_PARAM = "_data";			// obvefen root entity name.

	public static final String CONFLUENCE_PAGE_ID = "page.id";	// id of the current confluence page.
	public static final String CONFLUENCE_SERVER_URL = "server.url";  // confluence server url.
	/*
	 * reserved page keys for templates.
	 */
	public static final String PAGE_TITLE_KEY = "page.title";
	/**
	 * Reserved keys that templates can use in addition to submission field names.
	 */
	public static final String PARENT_PAGE_TITLE_KEY = "parent.page";
	public static final String DISPLAY_PAGE_TITLE_KEY = "display.page";
	public static final String PAGE_TEMPLATE_KEY = "template.name";
	public static final String MERGE_PAGE_KEY = "mergeToPage";
	public static final String FORM_EDIT_LINK_KEY = "form.edit.link";
	public static final String FORM_EDIT_PAGE_ID = "edit.page.id";
	
	/*
	 * Obvefen Parameters
 	 */
	public static final String OBVEFEN_FORMID_PARAM = "_fid";
	public static final String OBVEFEN_SUBMISSIONID_PARAM = "_submission";
	public static final String OBVEFEN_TASKPERFORM_PARAM = "_taskPerformUrl";
	public static final String OBVEFEN_MESSAGE_PARAM = "message";			// obvefen message
	public static final String OBVEFEN_MESSAGE_ERROR_PARAM = "message-error";			// obvefen error message
	public static final String OBVEFEN_READONLY_PARAM = "_readonly";			// read-only display flag
	public static final String OBVEFEN_NORENDER_MACRO_PARAM = "_norender";

	/**
	 * Group 1 is the optional ":nomerge" marker and group 2 the block body; the body may not
	 * contain '{', so a block cannot nest another block.
	 */
	public static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{frevvoresolve(:nomerge)?\\}(([^\\{]*))\\{frevvoresolve\\}", Pattern.DOTALL);
	/**
	 * Matches a placeholder such as "<page.title>"; only letters, digits, '_' and '.' are allowed
	 * between the angle brackets.
	 */
	public static final Pattern VARIABLE_PATTERN = Pattern.compile("<([a-zA-Z0-9_\\.]+)>");
	
}
