package com.obvefen.forms.confluence;

import com.obvefen.forms.client.FormsService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * URL and parameter rules of the plug-in.
 */
public class Helper {

    /**
     * @return the tenant part of a user name (after '@'), or the default tenant
     */
    public static String getTenantId(String userName) {
        if (userName != null && userName.contains("@")) {
            String tenant = userName.split("@", 2)[1];
            if (tenant.length() > 0) {
                return tenant;
            }
        }
        return FormsService.DEFAULT_TENANT;
    }

    /**
     * @return scheme, host and port of the request followed by its context path
     */
    public static String getBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();
    }

    public static String makeServerUrl(HttpServletRequest request) {
        return makeServerUrl(request, true);
    }

    /**
     * @return Confluence's external URL when one is configured (without its last '/'), else the
     *         request's server, with its context path when withContext is true
     */
    public static String makeServerUrl(HttpServletRequest request, boolean withContext) {
        String ext = FormManager.getManager().getCFServerExtUrl();
        if (ext != null && ext.length() > 0) {
            return ext.endsWith("/") ? ext.substring(0, ext.length() - 1) : ext;
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + (withContext ? request.getContextPath() : "");
    }

    /**
     * @return the url without its scheme, host and port, e.g. "/obvefen/web/x?y=1"
     */
    public static String stripServer(String url) {
        try {
            URL u = new URL(url);
            return u.getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Points a forms server URL at the address a browser reaches: the forms server's external URL
     * (extUrl, else the configured one) replaces its scheme, host and port; without one, a
     * "localhost" host becomes the host the request came to.
     */
    public static String rewriteLocalhost(HttpServletRequest request, String url, String extUrl) {
        if (url == null) {
            return null;
        }
        if (extUrl == null) {
            extUrl = FormManager.getManager().getFormsServerExtUrl();
        }
        try {
            URL u = new URL(url);
            if (extUrl != null && extUrl.length() > 0) {
                return (extUrl.endsWith("/") ? extUrl.substring(0, extUrl.length() - 1) : extUrl) + u.getFile();
            }
            if ("localhost".equals(u.getHost()) && request != null) {
                return new URL(u.getProtocol(), request.getServerName(), u.getPort(), u.getFile()).toString();
            }
        } catch (MalformedURLException e) {
            // not a URL: left as it is
        }
        return url;
    }

    /**
     * @return the macro's parameters as embed parameters of a form, submissions or task list link,
     *         without the macro's own form type id and url
     */
    public static Map<String, Object> setupEmbedParams(Map macroParams) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (macroParams != null) {
            for (Object key : macroParams.keySet()) {
                if (!"formtypeid".equals(key) && !"formtypeurl".equals(key)) {
                    params.put(String.valueOf(key), macroParams.get(key));
                }
            }
        }
        return params;
    }
}
