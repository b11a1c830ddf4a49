/*
 * Expands template blocks in page content with values from a form submission.
 * processTemplateContent loads the submission through getSubmissionDocuments, which calls
 * getSubmissionEntry to fetch the entry from the forms service and parse its XML documents into a
 * map from element name to a list of values. On a service or I/O failure it unsets the admin forms
 * service and tries once more. Each frevvoresolve block is then repeated once per value index,
 * with its <key> placeholders filled from the map or, for the edit-link key, from getEditLink.
 * Debug messages from every step collect in one optional builder that is appended to the result.
 */
package com.obvefen.forms.confluence.util;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.HtmlUtil;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.SubmissionEntry;
import com.obvefen.forms.confluence.FormManager;
import com.obvefen.forms.confluence.Helper;
import com.google.gdata.client.Service;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfluenceTemplatesHelper {


	public static String makeServerUrlForPage(HttpServletRequest request, Page page) {
		return Helper.makeServerUrl(request, true) + "/pages/viewpage.action?pageId=" +
        	   page.getId();
	}
	
	
	/**
	 * Builds the edit link from the first _fid request parameter, or returns an empty string when
	 * there is none. For page 123, child 456 and form id "a b" the link ends in
	 * viewpage.action?pageId=123&_readonly=false&edit.page.id=456&_fid=a+b; with a null child the
	 * edit.page.id part is left out.
	 */
	public static String getEditLink(HttpServletRequest request, Page page, Page child, StringBuilder debugContent) {
		Map<String,String[]> params = request.getParameterMap();
		String[] values = params.get(ConfluenceConstants.OBVEFEN_FORMID_PARAM);
		if (values != null && values.length > 0) {
			String serverUrl = makeServerUrlForPage(request, page) + "&" + 
						ConfluenceConstants.OBVEFEN_READONLY_PARAM + "=false" +
						(child != null? "&" + ConfluenceConstants.FORM_EDIT_PAGE_ID + '=' + child.getId() : "") +
					 "&" + ConfluenceConstants.OBVEFEN_FORMID_PARAM + '=' + encodeQueryValue(values[0]);  
			if (debugContent != null)
				debugContent.append("Resolved key: " + ConfluenceConstants.FORM_EDIT_LINK_KEY + " to value: " + serverUrl + "\n");
			return serverUrl;
		}
		if (debugContent != null)
			debugContent.append("Resolved key: " + ConfluenceConstants.FORM_EDIT_LINK_KEY + " to value: [empty string]" + "\n");
		return "";
	}
	
	/**
	 * Every Java platform must support UTF-8, so the checked exception is not expected and is
	 * rethrown unchecked.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	/**
	 * Returns an empty string, never null, when the key is absent, when its list has no entry at
	 * this repeat index, or when that entry is null.
	 */
	public static String getKeyValue(Map<String,List<String>> params, String key, int index, StringBuilder debugContent) {
		List<String> values = params.get(key);
		String retVal = (values != null && values.size() > index && values.get(index) != null? values.get(index) : "");
		if (debugContent != null)
			debugContent.append("Resolved key: " + key + " to value: " + retVal + "\n");
		return retVal;
	}
	

	public static String processTemplateContent(String content, 
								                String subFormId,
											    HttpServletRequest request, 
											    Page page, Page child, 
											    boolean replace, StringBuilder debugContent) {
		// Null when the submission cannot be read; its blocks then resolve as without values.
		Map<String,List<String>> params = getSubmissionDocuments(subFormId, debugContent);
		if (params == null)
			params = Collections.emptyMap();
		StringBuilder sb = new StringBuilder();
		Matcher m = ConfluenceConstants.TEMPLATE_PATTERN.matcher(content);
		int start = 0;
		while(m.find(start)) {
			MatchResult mr = m.toMatchResult();
		    String match = mr.group();
			if (start != mr.start())
				sb.append(content.substring(start, mr.start()));
		    String s = m.group(2);
		    List<String> keys = new ArrayList<String>(1);
			Matcher m1 = ConfluenceConstants.VARIABLE_PATTERN.matcher(s);
			 // Collects placeholder names in order of appearance, without the angle brackets; a
			 // key used twice is listed twice, so the replaceFirst calls below fill each
			 // occurrence in turn.
			 while(m1.find()) {
			    keys.add(m1.group().substring(1, m1.group().length()-1));
			 }
			 // The block is repeated as many times as the longest value list among its keys, and
			 // the edit-link key counts as one. For example, if key a holds three values and key b
			 // holds one, the block is emitted three times and b is empty in the second and third
			 // copies; if no key has a value, the block yields nothing.
			 int maxValues = 0;
			 for (String key : keys) {
				if (ConfluenceConstants.FORM_EDIT_LINK_KEY.equals(key)) {
					maxValues = 1;
					continue;
				}
				List<String> values = params.get(key);
				if (values != null && values.size() > 0 && values.size() > maxValues) {
					maxValues = values.size();
				}
			 }
			 StringBuilder result = new StringBuilder();
			 for (int i = 0; i < maxValues; i++) {
				 String s1 = s;
				 for (String key : keys) {
					if (ConfluenceConstants.FORM_EDIT_LINK_KEY.equals(key)) {
						// quoteReplacement stops $ and backslash in a value from being read as
						// group references by replaceFirst; submission values are also
						// HTML-encoded, but the edit link is not.
						s1 = s1.replaceFirst("<" + key + ">", Matcher.quoteReplacement(getEditLink(request, page, child, debugContent)));
						continue;
					}
					s1 = s1.replaceFirst("<" + key + ">", Matcher.quoteReplacement(HtmlUtil.htmlEncode(getKeyValue(params, key, i, debugContent))));
		        }
			 	result.append(s1);
			 }
			 sb.append(result.toString());
		    
			// keep the template block in the page unless replacing or marked nomerge
			if (!replace && !":nomerge".equals(m.group(1)))
			    sb.append(match);
		   
		   // Resumes the search after this block so that text already handled is not copied again.
		   start = mr.end();
		}
		// Appends what follows the last block, or the whole content when no block matched.
		sb.append(content.substring(start, content.length()));
		if (debugContent != null)
			sb.append(debugContent);
		return sb.toString();

	}
    
    /**
     * A shared factory with external entities and external DTD loading turned off by the static
     * block below; a new parser is made from it for each document.
     */
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

    static {
    	try {
    		SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch (ParserConfigurationException | SAXException e) {
    		// parser does not support these features; keep its defaults
    	}
    }
    
    
	/**
	 * Only service and I/O errors get the single retry after the admin forms service is unset;
	 * parse errors are not retried, and every failure that is not recovered yields null.
	 */
	private static Map<String,List<String>> getSubmissionDocuments(String subFormId, StringBuilder debugContent) {
		try {
	 		return getSubmissionEntry(subFormId, debugContent);
		}
		catch (ServiceException e) {
			if (debugContent != null) {
				debugContent.append("Unsetting and trying again after exception: " + e.getMessage() + " trying to get submission for formId: " + subFormId);
			}
			try {
				FormManager.getManager().unsetAdminFormsService();
				return getSubmissionEntry(subFormId, debugContent);
			}
			catch (Exception e1) {
				if (debugContent != null)
					debugContent.append("Got exception: " + e1.getMessage() + " re-trying to get submission for formId: " + subFormId);
				return null;
			}

		} catch (IOException e) {
			if (debugContent != null)
				debugContent.append("Unsetting and trying again after exception: " + e.getMessage() + " trying to get submission for formId: " + subFormId);
			try {
				FormManager.getManager().unsetAdminFormsService();
				return getSubmissionEntry(subFormId, debugContent);
			}
			catch (Exception e1) {
				if (debugContent != null)
					debugContent.append("Got exception: " + e1.getMessage() + " re-trying to get submission for formId: " + subFormId);
				return null;
			}
		} catch (SAXException e) {
			if (debugContent != null)
				debugContent.append("Got exception: " + e.getMessage() + " while trying to parse submission for formId: " + subFormId);
		} catch (ParserConfigurationException e) {
			if (debugContent != null)
				debugContent.append("Got exception: " + e.getMessage() + " while trying to parse submission for formId: " + subFormId);
		}
		return null;
    }
	
	private static Map<String,List<String>> getSubmissionEntry(String subFormId, StringBuilder debugContent) throws ServiceException, IOException, ParserConfigurationException, SAXException {
		
		FormsService service = FormManager.getManager().getTenantAdminFormsService();
    	URL url = service.getEntryURL(SubmissionEntry.class, subFormId);
    	SubmissionEntry sub = service.getEntry(url,
        													SubmissionEntry.class);
    	if (sub == null) {
    		if (debugContent != null)
    			debugContent.append("Could not get submission for form ID: " + subFormId);
        	return null;
    	}
    	XMLContentHandler h = new XMLContentHandler();
    	// All XML documents of the submission feed one handler, so a name found in two documents
    	// collects values from both; attachment and snapshot links are skipped.
    	for (final Link docLink : sub.getDocumentLinks()) {
    		if (docLink.getType().contains("obvefen-attachment=true") ||
    			docLink.getType().contains("obvefen-snapshot=true"))
    			continue;
    		else if (docLink.getType().contains("text/xml")) {
        		final Service.GDataRequest request = service.createLinkQueryRequest(docLink);
        		try {
        			request.execute();
        			SAXParser saxParser = ConfluenceTemplatesHelper.SAX_PARSER_FACTORY.newSAXParser();
        			InputSource xmlSource = new InputSource(request.getResponseStream());
        			saxParser.parse(xmlSource, h);
        		} finally {
        			// Because end() sits in finally, it is reached even when execute or parse
        			// throws.
        			request.end();
        		}
    		}
    	}
    	return h.getParams();
	}
}
