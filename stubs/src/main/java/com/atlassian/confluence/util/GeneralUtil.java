/*
 * STAND-IN for Confluence, which can't be had here: only the members the obvefen plug-in calls.
 */
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Page;

public class GeneralUtil {

    public static class Settings {
        private String baseUrl = "";

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    private static final Settings SETTINGS = new Settings();

    public static Settings getGlobalSettings() {
        return SETTINGS;
    }

    public static String getPageUrl(Page page) {
        return page.getUrlPath();
    }

    public static String htmlEncode(String s) {
        return HtmlUtil.htmlEncode(s);
    }
}
