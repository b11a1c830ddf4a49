/*
 * Static helpers for a forms web client. They rewrite URL query strings (merging, stripping and
 * appending UTF-8 encoded parameters), serialize maps into a parenthesized data literal, and drive
 * form and flow instances over Commons HttpClient: create, step, save, submit, cancel, read state
 * and update controls. Most request methods follow one path: remove the apikey parameter, build a
 * POST carrying a User-Agent header, optionally add Authorization and Cookie headers through
 * setupHttpClientRequest, execute, check the status, then capture or drain the body and release
 * the connection in a finally block. The rest are lookups over already-loaded feeds and instance
 * URL parsing.
 */
package com.obvefen.forms.client;

import com.google.gdata.client.Service;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.base.Charsets;
import com.google.gdata.util.common.net.UriEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.cookie.RFC2109Spec;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.ExpectContinueMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	
	/**
	 * Name of the query parameter that stripParameter removes before most request URLs in this
	 * class are built.
	 */
	private static final String APIKEY = "apikey";
	
	public static final String MEDIATYPE_APP_XML = "application/xml";
	public static final String MEDIATYPE_TEXT_JAVASCRIPT = "text/javascript";
	public static final String MEDIATYPE_TEXT_HTML = "text/html";
	public static final String MEDIATYPE_APP_ATOM_XML = "application/atom+xml";
	/**
	 * Prefix that getMultipartResponse checks on a response Content-Type to decide whether the
	 * body is returned to the caller as a DataSource.
	 */
	public static final String MEDIATYPE_SUBMISSION_MULTIPART = "multipart/form-data"; 
	
	public static final String HEADER_CONTENT_TYPE = "content-type";
	
	/**
	 * Groups: 1 tenant segment, 2 user, 3 app, 4 the literal form or flow, 5 the segment after it.
	 * For "/tn/t/user/u/app/a/form/s1", group 5 is "s1". The segments may be empty, and find()
	 * lets the match start anywhere in the path.
	 */
	public static final Pattern FORM_INSTANCE_URL_PATTERN = Pattern.compile("/tn/([^/]*)/user/([^/]*)/app/([^/]*)/(form|flow)/([^/]*)");
			
    /**
     * Returns the first link whose type is the same reference as type or starts with it, and whose
     * rel equals rel; otherwise null. Because of the prefix test, "application/atom+xml" also
     * matches "application/atom+xml;type=feed".
     */
    public static Link getFirstLink(List<Link> links, String rel, String type) {
        for (Link link : links) {
            if ((link.getType() == type || (link.getType() != null && link.getType().startsWith(type)) )&& 
            	(link.getRel() == rel || link.getRel().equals(rel))) {

                return link;
            }
        }
        return null;
    }
    
    /**
     * Map values are written with generateData, null becomes the empty string and anything else
     * uses toString.
     */
    public static String getParameterValue(Object value) {
        if (value instanceof Map) {
        	return generateData((Map)value);
        }        
        return value != null ? value.toString() : "";
    }
    
    /**
     * Joins entries as key=value with '&' in the map's iteration order. Keys are never encoded,
     * and values only when encode is true. A null map gives "". For example, {a:"x y"} with encode
     * gives "a=x+y", because URLEncoder writes a space as '+'.
     */
    public static String getQueryParameters(
    		Map<String, Object> params, boolean encode) {

        StringBuilder sb = new StringBuilder();
        if (params != null) {
            
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = getParameterValue(param.getValue());
                sb.append(param.getKey()).append('=').append(
                		encode ? encode(value) : value);
            }

        }
        return sb.toString();
    }
    
    /**
     * A null name leaves the map null, and the two-argument overload then returns the link
     * unchanged.
     */
    public static Link setParameters(Link link, String name, Object value) {
    	Map<String, Object> params = null;
    	if (name != null) {
    		params = new HashMap<String, Object>();
    		params.put(name, value);
    	}
    	return setParameters(link, params);
    }
    
    @SuppressWarnings("deprecation")
	public static Link setParameters(Link link, Map<String, Object> params) {
    	if (link == null)
    		return null;
    	
    	if (params != null && params.size() != 0) {
    		// Copied so the caller's map is not modified by the merge.
    		params = new HashMap<String, Object>(params);
    		try {
    			String href = link.getHref();
    			
    	    	// URL.getQuery returns null when there is no '?', which selects the branch that
    	    	// appends a new query.
    	    	String query = new URL(link.getHref()).getQuery();
    	    	
    	    	if (query != null) {
    	    		String[] queryParams = query.split("&");
    	    		for (int i = 0; i < queryParams.length; i++) {
    	    			String[] queryParam = queryParams[i].split("=", 2);
    	    			if (queryParam.length > 0 && !params.containsKey(queryParam[0])) {
    	    				// A query entry without '=' is stored as null, which getParameterValue
    	    				// renders as empty text, so "a" comes back as "a=".
    	    				params.put(queryParam[0], queryParam.length > 1 ? (queryParam[1] != null ? decode(queryParam[1]) : "") : null);
    	    			}
    	    		}
    	    		return new Link(link.getRel(), link.getType(), href.replace(query, getQueryParameters(params, true)));
    	    	} else {
    	    		return new Link(link.getRel(), link.getType(), href + "?" + getQueryParameters(params, true));
    	    	}
    			
    		} catch (MalformedURLException ex) {
    			throw new RuntimeException(ex);
    	    }
    	} else {
    		return link;
    	}
    }
    
    /**
     * Delegates with system left null, so no system parameter is added to the content type.
     */
    public static MediaSource toSchemaMediaSource(InputStream is, String contentType, String rootXSDFileName, String schemaName) throws IOException {
    	return toSchemaMediaSource(is, contentType, rootXSDFileName, schemaName, null);
    }
    
    /**
     * Returns null when the stream is null, reports zero available bytes, or the content type is
     * empty. Otherwise the extra settings are appended as content-type parameters. For example,
     * "application/zip" with root "a b.xsd", schema "S" and system true gives
     * "application/zip;rootXSDFile=a+b.xsd;schemaName=S;system=true".
     */
    @SuppressWarnings("deprecation")
	public static MediaSource toSchemaMediaSource(InputStream is, String contentType, String rootXSDFileName, String schemaName, 
    		Boolean system) throws IOException {
    	if (is == null || is.available() == 0 || contentType == null || contentType.length() == 0)
    		return null;

    	StringBuilder sb = new StringBuilder(contentType);
    	if (rootXSDFileName != null && rootXSDFileName.length() > 0) {
    		sb.append(";rootXSDFile=");
    		sb.append(URLEncoder.encode(rootXSDFileName, "utf-8"));
    	}
    	if (schemaName != null && schemaName.length() > 0) {
    		sb.append(";schemaName=");
    		sb.append(URLEncoder.encode(schemaName, "utf-8"));
    	}
    	if (system != null) {
    		sb.append(";system=").append(system);
    	}
    	return new MediaStreamSource(is, sb.toString());
    }
    
    @SuppressWarnings("deprecation")
	public static String stripParameter(String url, String parameterKey) {
    	try {
			int index = url.indexOf('?');
			if (index < 0)
				return url;

			URL baseUrl = new URL(url);
			String query = baseUrl.getQuery();
			if (query == null)
				return url;

			Map<String, Object> params = new HashMap<String, Object>();
			String[] queryParams = query.split("&");
			for (int i = 0; i < queryParams.length; i++) {
				String[] queryParam = queryParams[i].split("=", 2);
				if (queryParam.length > 0 && !parameterKey.equals(queryParam[0])) {
					params.put(queryParam[0], queryParam.length > 1 ? (queryParam[1] != null ? decode(queryParam[1]) : "") : null);
				}
			}
			if (params.isEmpty()) {
				return url.substring(0, index);
			} else {
				return url.substring(0, index + 1)
						+ getQueryParameters(params, true);
			}

		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
		
    }

	/**
	 * Null passes through. UTF-8 is a charset every JVM must support, so the catch exists only to
	 * satisfy the checked exception.
	 */
	protected static String encode(String s) {
		if (s == null)
			return null;
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 is not supported by the JVM", ex);
		}
	}

	/**
	 * Inverse of encode: '+' and percent escapes are decoded as UTF-8, and null passes through.
	 */
	protected static String decode(String s) {
		if (s == null)
			return null;

		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 is not supported by the JVM", ex);
		}
	}

    public static String appendParameter(String url, String param, String value) {
    	if (url != null && param != null && param.length() > 0) {
    		url += (url.contains("?") ? '&' : '?') + param
    				+ (value != null ? '=' + value : "");
    	}
    	return url;
    }
	/**
	 * Writes a map as "(key:value,...)". CharSequence values are wrapped in single quotes, Object
	 * arrays become "!(" elements "!)", and null values are written as nothing. For example,
	 * {name:"Bo", tags:["a",1]} gives "(name:'Bo',tags:!('a',1!))", in map iteration order. A null
	 * or empty map returns null.
	 */
	public static String generateData(Map<String, Object> data) {
		if (data == null || data.size() == 0)
			return null;

		StringBuffer sb = new StringBuffer();
		sb.append('(');
		boolean first = true;
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (!first)
				sb.append(',');
			sb.append(entry.getKey());
			sb.append(':');
			if (entry.getValue() != null && entry.getValue().getClass().isArray()) {
				sb.append("!(");
				boolean f = true;
				for (Object o : (Object[]) entry.getValue()) {
					if (!f)
						sb.append(",");
					if (o instanceof CharSequence)
						sb.append('\'');
					if (o != null) {
						sb.append(o.toString());
					}
					if (o instanceof CharSequence)
						sb.append('\'');
					f = false;
				}
				sb.append("!)");
			} else {
				if (entry.getValue() instanceof CharSequence)
					sb.append('\'');
				if (entry.getValue() != null) {
					sb.append(entry.getValue().toString());
				}
				if (entry.getValue() instanceof CharSequence)
					sb.append('\'');
			}
			first = false;
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Adds one FilePart per source, named after the source. A negative content length means the
	 * size is unknown, so the source is first copied fully into memory to give the part a fixed
	 * length. Otherwise a PartSource streams from the source and reports its declared length. A
	 * null collection adds nothing.
	 */
	public static void addParts(MultipartPostMethod post, Collection<MediaSource> documents) throws IOException {
		if (documents == null)
			return;
		
		for (MediaSource source : documents) {
            PartSource ps = null;
            if (source.getContentLength() < 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                MediaSource.Output.writeTo(source, baos);
                ps = new ByteArrayPartSource(source.getName(),
                		baos.toByteArray());
            } else {
            	ps = new PartSource() {
	            	  public InputStream createInputStream() throws IOException {
	            		return source.getInputStream();
	            	  }
	
	            	  public String getFileName() {
	            		return source.getName();
	            	  }
	
	            	  public long getLength() {
	            		return source.getContentLength();
	            	  }
            	};
            }
            post.addPart(new FilePart(source.getName(), ps, source.getContentType(), "utf-8"));
            
        }
	}

	public static String extractFormId(URL fUrl) {
		String s = fUrl.toString();
		int begin = s.indexOf("/form/");
		int end = s.indexOf('?');
		if (begin < 0)
			return null;
		if (end < 0) {
			return s.substring(begin + 6);
		} else {
			return s.substring(begin + 6, end);
		}
	}

	/**
	 * Same scan as extractFormId, but anchored on "/flow/", which is also 6 characters long.
	 */
	public static String extractFlowId(URL fUrl) {
		String s = fUrl.toString();
		int begin = s.indexOf("/flow/");
		int end = s.indexOf('?');
		if (begin < 0)
			return null;
		if (end < 0) {
			return s.substring(begin + 6);
		} else {
			return s.substring(begin + 6, end);
		}
	}

	/**
	 * Sends no Authorization header and no cookies.
	 */
	public static URL createFormInstance(Service service, Link link, 
			Map<String, Object> linkParams, Collection<MediaSource> documents, boolean embed)
			throws ServiceException {
		return createFormInstance(service, link, linkParams, documents, 
				embed, null, null);
		
	}

	/**
	 * The service must be a FormsService, because its HttpClient is taken through a cast.
	 */
	public static URL createFormInstance(Service service, Link link,
			Map<String, Object> linkParams,	Collection<MediaSource> documents, 
			boolean embed, String authHeader, List<Cookie> cookies)
			throws ServiceException {
		return createFormInstance(
				((FormsService)service).getHttpClient(), 
				link, linkParams, documents, embed, authHeader, cookies);
	}

	/**
	 * Creates an instance by POSTing to the link and returns the URL from the Location header of a
	 * 301 or 302 response. Any other status, or a missing Location header, raises
	 * ServiceException. Redirects are turned off so that this redirect response can be read rather
	 * than followed. The body is read and discarded before the connection is released in finally.
	 */
	public static URL createFormInstance(HttpClient client, Link link,
			Map<String, Object> linkParams, Collection<MediaSource> documents, 
			boolean embed, String authHeader, List<Cookie> cookies)
			throws ServiceException {
		
		ExpectContinueMethod post = null;
		
		// When a map is passed, _accept is put into the caller's own map, because the defensive
		// copy is made only afterwards.
		if (embed) {
			if (linkParams == null) {
				linkParams = new HashMap<String, Object>();
			}    		
		    linkParams.put("_accept", "text/javascript");
		}
		
		Map<String, Object> data = null;
		if (linkParams != null) {
			linkParams = new HashMap<String, Object>(linkParams);
			// _data must hold a Map. It is removed from the copy so that it travels as a multipart
			// part instead of in the query string.
			data = (Map)linkParams.remove("_data");
		}
		
		// The remaining params go into the URL query, and apikey is then removed from the result.
		Link formTypeLink = setParameters(link, linkParams);
		String linkHRef =  stripParameter(formTypeLink.getHref(), APIKEY);
		
		try {
			
			// With no _data and no documents, the request is a form-urlencoded POST; otherwise it
			// is a multipart POST.
			if (data == null && (documents == null || documents.size() == 0)) {
				PostMethod method = new PostMethod(linkHRef);
				method.setFollowRedirects(false);
				method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
				if (embed) {
					method.setRequestHeader("Accept", "text/javascript");
				}
				// The body repeats the same params that were placed in the URL query, including
				// _accept when embed is true.
				String queryParams = getQueryParameters(linkParams, true);
				method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
				method.setRequestBody(queryParams);
				post = method;
	        } else {
	        	MultipartPostMethod method = new MultipartPostMethod(linkHRef);
				method.setFollowRedirects(false);
				method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
				if (embed) {
					method.setRequestHeader("Accept", "text/javascript");
				}
				if (data != null) {
		            method.addPart(new StringPart("_data", generateData(data)));
				}
				addParts(method, documents);
				post = method;
	        }

		} catch (IOException ex) {
			throw new ServiceException("Could not create instance", ex);
		}

		// Both branches above assign post, so it is non-null here. Authentication headers are
		// added after the body is built.
		setupHttpClientRequest(post, authHeader, cookies);

		try {
			
			int status = client.executeMethod(post);
			
			if (status != HttpURLConnection.HTTP_MOVED_PERM
					&& status != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new ServiceException("Could not instantiate form: got wrong status="
						+ status);
			}
			
			Header l = post.getResponseHeader("Location");
			if (l == null) {
				throw new ServiceException("Could not instantiate form: no form url in location header");
			}
			
			readStream(post.getResponseBodyAsStream(), null);
			
			return new URL(l.getValue());
			
		} catch (HttpException ex) {
           throw new ServiceException(ex);
       } catch (IOException ex) {
           throw new ServiceException(ex);
       } finally {
           post.releaseConnection();
       }

	}

	/**
	 * Formats a list of cookies into a single Cookie header value. It is shared by every call to
	 * setupHttpClientRequest.
	 */
	private static final CookieSpec COOKIE_SPEC = new RFC2109Spec();

	/**
	 * A non-empty token is sent verbatim as the Authorization header. Cookies are written into one
	 * hand-built Cookie header. The method's cookie policy is set to ignoreCookies so the client's
	 * own cookie handling does not act on this request. Returns the same method.
	 */
	private static <M extends HttpMethodBase> M setupHttpClientRequest(
			M m, String token, List<Cookie> cookies) {

		if (token != null && token.length() > 0)
			m.setRequestHeader("Authorization", token);

		if (cookies != null && cookies.size() > 0) {
			m.getParams().setCookiePolicy("ignoreCookies");
			m.setRequestHeader("Cookie", COOKIE_SPEC
					.formatCookies(cookies.toArray(new Cookie[0])));
		}
		return m;
	}

	/**
	 * Copies in 4096-byte chunks until read returns zero or less. With a null output the input is
	 * simply read to its end. Neither stream is closed here.
	 */
	public static void readStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) > 0) {
			if (os != null) {
				os.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Posts nextActivityTypeId=next in the query and formAction=Submit in the form body. The
	 * status is not checked. Transport failures are rethrown as RuntimeException.
	 */
	public static void nextActivity(FormsService service, URL formUrl) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url
				+ (url.contains("?") ? '&' : '?') + "nextActivityTypeId="
				+ "next");
		method.addParameter("formAction", "Submit");
		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());
		HttpClient client = service.getHttpClient();
		try {
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			method.releaseConnection();
		}
	}

    /**
     * Same request as nextActivity, but with nextActivityTypeId=previous.
     */
    public static void previousActivity(FormsService service, URL formUrl) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url
				+ (url.contains("?") ? '&' : '?') + "nextActivityTypeId="
				+ "previous");
		method.addParameter("formAction", "Submit");
		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());
		HttpClient client = service.getHttpClient();
		try {
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Sends no Authorization header and no cookies.
	 */
	public static void submitEditingInstance(Service service, URL formUrl, boolean finish) {
		submitEditingInstance(service, formUrl, finish, null, null);
	}
	
	/**
	 * finish selects the already percent-encoded "Commit Changes" or "Cancel Changes" actionType.
	 * A status of 400 or above raises RuntimeException, and lower statuses are accepted. The
	 * service must be a FormsService.
	 */
	public static void submitEditingInstance(Service service, URL formUrl, boolean finish,
			String authHeader, List<Cookie> cookies) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url
				+ (url.contains("?") ? '&' : '?')
				+ (finish ? 
						"actionType=Commit%20Changes"
						:"actionType=Cancel%20Changes")
					);
		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());
		
		setupHttpClientRequest(method, authHeader, cookies);
		
		HttpClient client = ((FormsService)service).getHttpClient();
		try {
			int status = client.executeMethod(method);
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new RuntimeException("Could not submit instance "
						+ formUrl);
			}

			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			method.releaseConnection();
		}
	}
	
	/**
	 * Sends no Authorization header and no cookies.
	 */
	public static DataSource submitInstance(Service service, URL formUrl) throws ServiceException {
		return submitInstance(service, formUrl, null, null);
	}
	
	/**
	 * Puts formAction=Submit and nextActivityTypeId=finish in the query. Returns the response as a
	 * DataSource when it is multipart/form-data, and null after draining the body otherwise. A
	 * status of 400 or above raises ServiceException.
	 */
	public static DataSource submitInstance(Service service, URL formUrl,
			String authHeader, List<Cookie> cookies) throws ServiceException {
		String url = stripParameter(formUrl.toString(), APIKEY);
		url = appendParameter(url, "formAction", "Submit");
		url = appendParameter(url, "nextActivityTypeId", "finish");
		PostMethod method = new PostMethod(url);
		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());
		// A multipart entity with zero parts, so the POST carries a multipart content type but no
		// fields.
		method.setRequestEntity(new MultipartRequestEntity(new Part[0], method.getParams()));
		
		setupHttpClientRequest(method, authHeader, cookies);
		
		HttpClient client = ((FormsService)service).getHttpClient();
		try {
			int status = client.executeMethod(method);
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new ServiceException("Could not submit instance: " + formUrl);
			}

			// ByteArrayDataSource reads the whole body into memory, so the returned value stays
			// usable after releaseConnection runs in finally.
			DataSource result = getMultipartResponse(method);
			if (result == null) {
				readStream(method.getResponseBodyAsStream(), null);
			}

			return result;
		} catch (HttpException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} catch (IOException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} catch (MessagingException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns null, leaving the body unread, unless the Content-Type starts with
	 * multipart/form-data. The full header value, including any boundary parameter, is kept as the
	 * DataSource type so that MimeMultipart can later split it, as printDataSource does.
	 */
	private static DataSource getMultipartResponse(PostMethod method)
			throws MessagingException, IOException {
		Header hd = method.getResponseHeader(HEADER_CONTENT_TYPE);
		if (hd != null && hd.getValue() != null
				&& hd.getValue().startsWith(MEDIATYPE_SUBMISSION_MULTIPART)) {
			return new ByteArrayDataSource(method.getResponseBodyAsStream(),
					hd.getValue());
		}
		return null;
	}
	
	/**
	 * Posts nextActivityTypeId=dispose with formAction=Cancel in the body. The status is not
	 * checked. Only transport errors raise ServiceException.
	 */
	public static void cancelInstance(FormsService service, URL fUrl) throws ServiceException {

		String url = stripParameter(fUrl.toString(), APIKEY);

		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?')
				+ "nextActivityTypeId=dispose");
		method.addParameter("formAction", "Cancel");
		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());
		HttpClient client = service.getHttpClient();
		try {
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new ServiceException("Could not cancel instance: " + fUrl, e);
		} catch (IOException e) {
			throw new ServiceException("Could not cancel instance: " + fUrl, e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Saves without disposing the instance.
	 */
	public static DataSource saveInstance(FormsService service, URL url) throws ServiceException {
		return saveInstance(service, url, false);
	}
	
	public static DataSource saveInstance(FormsService service, URL url, boolean terminateInstance) throws ServiceException {
		
		String query = null;
		String path = url.getPath();
		if (url.getPath().contains("/flow")) {
			query = "nextActivityTypeId=save";
			if (terminateInstance) {
				query += "&dispose=true";				
			}
		} else {
			path += "/save";
			if (terminateInstance) {
				query = "dispose=true";				
			}
		}
		
		PostMethod method = null;

		HttpClient client = service.getHttpClient();
		try {
			
			// The multi-argument URI constructor quotes illegal characters in the path and query.
			// A port of -1 leaves the port out.
			method = new PostMethod(new URI(url.getProtocol(), 
					null, 
					url.getHost(), 
					url.getPort(),
					path,
					query, 
					null).toString());
			
			method.setRequestHeader("User-Agent",
					FormsService.getImplementationTitle());
			
			int status = client.executeMethod(method);
			
			if (status != HttpURLConnection.HTTP_OK) {
				// Always throws. The message includes the trimmed response body.
				throwServiceException(method, status, "Could not save form/flow instance");
			}
			
			DataSource result = getMultipartResponse(method);
			if (result == null) {
				readStream(method.getResponseBodyAsStream(), null);
			}
			
			return result;
			
		} catch (HttpException ex) {
			throw new ServiceException("Could not save instance: " + url, ex);
		} catch (IOException ex) {
			throw new ServiceException("Could not save instance: " + url, ex);
		} catch (URISyntaxException ex) {
			throw new ServiceException("Could not save instance: " + url, ex);
		} catch (MessagingException ex) {
			throw new ServiceException("Could not save instance: " + url, ex);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Uses the service's HttpClient.
	 */
	public static String getInstanceXHTML(FormsService service, URL url) {
		return getInstanceXHTML(service.getHttpClient(), url);
	}

	/**
	 * GETs the URL, query included, and returns the body decoded as UTF-8 whatever charset the
	 * response declares. The status is not checked.
	 */
	public static String getInstanceXHTML(HttpClient client, URL url) {

		GetMethod method = null;

		try {

			method = new GetMethod(url.toString());
			client.executeMethod(method);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			readStream(method.getResponseBodyAsStream(), baos);

			return baos.toString("utf-8");

		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * Uses the service's HttpClient.
	 */
	public static String getInstanceState(FormsService service, URL url) {
		return getInstanceState(service.getHttpClient(), url);
	}
	
	public static String getInstanceState(HttpClient client, URL url) {

		GetMethod method = null;
		try {
			
			String statePath = "/state";
			if (url.toString().contains("flow")) {
				statePath = "/current/state";
			}
			
			method = new GetMethod(new URI(url.getProtocol(), 
					null, 
					url.getHost(), 
					url.getPort(),
					url.getPath() + statePath,
					url.getQuery(), 
					null).toString());

			int status = client.executeMethod(method);

			if (status != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Could not get state. Status "
						+ status);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			readStream(method.getResponseBodyAsStream(), baos);

			return baos.toString("utf-8");

		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * _method=put is sent as a query parameter on a POST. The state text is UTF-8 percent-encoded.
	 * The link's other query params are kept, except apikey.
	 */
	public static String updateControlState(FormsService service, Link link, String state) throws ServiceException {
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') 
			+ "edit=true&_method=put&state=" + UriEncoder.encode(state, Charsets.UTF_8));
		return doControlUpdate(service, link, method);
	}
	
	/**
	 * Wraps the value in a single-quoted state literal. For example, it's becomes
	 * {'value':'it\'s'} before encoding.
	 */
	public static String updateControlValue(FormsService service, Link link, String value) throws ServiceException {

		// Backslashes and single quotes in the value are backslash-escaped so they do not end the
		// single-quoted value in the state literal.
		String state = "{'value':'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'}";
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') 
			+ "_method=put&_valueupdate=true&state=" + UriEncoder.encode(state, Charsets.UTF_8));
		return doControlUpdate(service, link, method);
		
	}
	
	/**
	 * Builds {"value":[...]} with JSONArray, which keeps argument order and does its own escaping.
	 * No arguments gives {"value":[]}.
	 */
	public static String updateControlValues(FormsService service, Link link, String... values) throws ServiceException {

        JSONObject state = new JSONObject();
        
        JSONArray valuesArr = new JSONArray();
        for (String value : values) {
            valuesArr.put(value);
        }
        
		try {
			state.put("value", valuesArr);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}

		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') 
				+ "_method=put&_valueupdate=true&state=" + UriEncoder.encode(state.toString(), Charsets.UTF_8));
		
		return doControlUpdate(service, link, method);
	}
	
	/**
	 * The clicked flag is sent as the quoted string 'true'.
	 */
	public static String clickControl(FormsService service, Link link) throws ServiceException {

		String state = "{'clicked':'true'}";
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?')
			+ "_method=put&state=" + UriEncoder.encode(state, Charsets.UTF_8));
		
		return doControlUpdate(service, link, method);
	}
	
	/**
	 * Shared by the four control-update methods: adds User-Agent, executes, accepts only 200 and
	 * returns the body as UTF-8. Because the catch takes every Exception, the ServiceException
	 * raised for a bad status is caught too and rewrapped as the cause of a new ServiceException.
	 */
	private static String doControlUpdate(FormsService service, Link link, PostMethod method) throws ServiceException {

		method.setRequestHeader("User-Agent", FormsService
				.getImplementationTitle());

		try {
			HttpClient client = service.getHttpClient();
			int status = client.executeMethod(method);
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServiceException("Could not update control using: " + link.getHref());				
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Helper.readStream(method.getResponseBodyAsStream(), baos);
			return baos.toString("utf-8");

		} catch (Exception ex) {
			throw new ServiceException(ex);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	public static String updateControlValue(FormsService service, URL url, String id, String value) {

		HttpClient client = service.getHttpClient();
		PostMethod method = null;

		try {
			
			// Escapes backslashes and then single quotes, the same way as the Link-based overload,
			// so they cannot end the quoted value.
			value = "{'value':'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'}";

			String controlPath = "/control/" + id;
			if (url.getPath().contains("flow")) {
				controlPath = "/current/control/" + id;
			}
			
			method = new PostMethod(new URI(url.getProtocol(), null, url
					.getHost(), url.getPort(), 
					
					url.getPath() + controlPath,

					null, null)
					.toString() + "?_method=put&_valueUpdate=true&state=" + UriEncoder.encode(value, Charsets.UTF_8));

			method.setRequestHeader("User-Agent", FormsService
					.getImplementationTitle());

			int status = client.executeMethod(method);

			if (status != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException("Could not update control " + id
						+ " with value " + value + " for form " + url);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			Helper.readStream(method.getResponseBodyAsStream(), baos);

			return baos.toString("utf-8");

		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * Returns group 5 of the instance pattern. For example, "/tn/t/user/u/app/a/form/s1" gives
	 * "s1". Returns null when the path does not match.
	 */
	public static String getSubmissionIdFromInstance(URL formInstanceUrl) {
		if (formInstanceUrl.getPath() == null)
			return null;
		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if (m.find()) {
			return m.group(5);
		}
		return null;
	}
	
	/**
	 * Joins group 5, group 3 and group 2 with '!'. The example path above gives "s1!a!u". Returns
	 * null when the path does not match.
	 */
	public static String getFormEntryIdFromInstance(URL formInstanceUrl) {
		if (formInstanceUrl.getPath() == null)
			return null;
		
		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if (m.find()) {
			return m.group(5) + "!" + m.group(3) + "!" + m.group(2);
		}
		return null;
		
	}

	/**
	 * Same composition as getFormEntryIdFromInstance, but a path that does not match raises
	 * IllegalArgumentException instead of returning null.
	 */
	public static String extractFormEntryId(URL formInstanceUrl) {
		if (formInstanceUrl.getPath() == null)
			return null;

		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if (m.find()) {
			return m.group(5) + "!" + m.group(3) + "!" + m.group(2);
		} else {
			throw new IllegalArgumentException("The url is not a form instance url: " + formInstanceUrl);
		}		
	}

	/**
	 * Returns the text before the first '!' of the entry id, so "s1!a!u" gives "s1". Returns null
	 * when the entry, its id or the '!' is missing.
	 */
	public static String getSubmissionIdFromFormEntry(FormEntry formEntry) {
		if (formEntry == null || formEntry.getId() == null)
			return null;
		int index = formEntry.getId().indexOf('!');
		if (index < 0)
			return null;
		return formEntry.getId().substring(0, index);
	}
	
	/**
	 * Rebuilt from protocol, host, port and path only, so the query, fragment and user info are
	 * all dropped.
	 */
	public static URL removeQuery(URL url) {
		try {
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url
					.getPath());
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Gets the form type feed first, then deletes the existing form type if it can be found by id.
	 * ResourceNotFoundException is ignored so that a missing form still leads to the insert. The
	 * new archive is inserted as application/zip with an override=true parameter.
	 */
	public static FormTypeEntry replaceFormType(FormsService fs, ApplicationEntry appEntry, String existingFormId, 
			InputStream newForm) throws ServiceException, IOException {
		FormTypeFeed ftFeed = appEntry.getFormTypeFeed();
		try {
			URL existingFormUrl = fs.getEntryURL(FormTypeEntry.class, existingFormId);
			FormTypeEntry existingForm = fs.getEntry(existingFormUrl, FormTypeEntry.class);
			if (existingForm != null) {
				existingForm.delete();
			}
		} catch (ResourceNotFoundException ex) {
			// PASS
		}

		MediaStreamSource mediaSource =
			new MediaStreamSource(newForm, "application/zip;override=true");
		return ftFeed.insert(mediaSource);
	}
    
	/**
	 * Sends the stream as a PUT body with content type text/javascript. The status is checked in
	 * doScriptRequest.
	 */
	public static void updateScript(FormsService service, Link link, InputStream script) throws ServiceException, IOException {
		PutMethod method = new PutMethod(link.getHref());
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		method.setRequestEntity(new InputStreamRequestEntity(script, "text/javascript"));
		doScriptRequest(service, method, "Could not update script");
	}

	/**
	 * Sends a DELETE to the link's href. The status is checked in doScriptRequest.
	 */
	public static void deleteScript(FormsService service, Link link) throws ServiceException, IOException {
		DeleteMethod method = new DeleteMethod(link.getHref());
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		doScriptRequest(service, method, "Could not delete script");
	}

	/**
	 * Reads the body before checking the status so that the error message can include its trimmed
	 * text. A status of 400 or above raises ServiceException, and IOException propagates
	 * unwrapped. The connection is always released.
	 */
	private static void doScriptRequest(FormsService service, HttpMethodBase method, String descr) throws ServiceException, IOException {
		try {
			int status = service.getHttpClient().executeMethod(method);
			String content = method.getResponseBodyAsString();
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new ServiceException(descr + ": got status=" + status
						+ (content != null && content.trim().length() > 0 ? ":\n" + content.trim() : ""));
			}
		} finally {
			method.releaseConnection();
		}
	}

    /**
     * {0} is replaced by the owner text as given, without URL encoding.
     */
    private static final String APPS_FEED_URL_FORMAT = "api/apps?ownerId={0}";

	public static URL getApplicationFeedURL(FormsService fs, String owner) throws MalformedURLException {
		URL baseURL = new URL(fs.getBaseUrl(), "web/tn/"+fs.getTenant() + "/");
		return new URL(baseURL, MessageFormat.format(APPS_FEED_URL_FORMAT, owner));
	}
	
	/**
	 * A null rel or type acts as a wildcard. The link type is cut at its first ';' and trimmed, so
	 * "application/atom+xml;type=feed" equals "application/atom+xml". A null link never matches.
	 */
	public static boolean match(Link link, String relToMatch, String typeToMatch) {
		if (link == null) {
			return false;
		}
		if (typeToMatch != null) {
			typeToMatch = typeToMatch.trim();
		}
		String linkType = link.getType();
		if (linkType != null && linkType.indexOf(';') > 0) {
			linkType = linkType.split(";")[0].trim();
		}
		
		return (relToMatch == null || relToMatch.equals(link.getRel()))
			&& (typeToMatch == null || typeToMatch.equals(linkType));
	}
	
	/**
	 * Returns the first entry in the form's control feed whose control name equals name, or null.
	 */
	public static ControlEntry findControlEntry(FormEntry fEntry, String name) throws MalformedURLException, IOException, ServiceException {
		if (name == null) {
			return null;
		}
		ControlFeed cFeed = fEntry.getControlFeed();
		for (ControlEntry cEntry : cFeed.getEntries()) {
			if (name.equals(cEntry.getControlName())) {
				return cEntry;
			}
		}
		return null;
	}

	/**
	 * Entries without a state are skipped. A null name or a negative index returns null. A
	 * JSONException raised while reading a state is rethrown as IllegalStateException.
	 */
	public static ControlEntry findControlEntry(FormEntry fEntry, String name, int index) throws MalformedURLException, IOException, ServiceException {
		if (name == null || index < 0) {
			return null;
		}

		try {

			ControlFeed cFeed = fEntry.getControlFeed();
			for (ControlEntry cEntry : cFeed.getEntries()) {
				JSONObject state = cEntry.getControlState();
				if (state == null) {
				    continue;
				}			
				// optInt gives 0 when "index" is absent, so index 0 also matches controls whose
				// state has no index.
				int cIndex = state.optInt("index");
				if (name.equals(cEntry.getControlName()) && cIndex == index) {
					return cEntry;
				}
			}
			return null;

		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Compares only the first '!'-separated segment of each entry id, so an entry id of "c1!s1"
	 * matches "c1".
	 */
	public static ControlEntry findControlEntryById(FormEntry fEntry, String id) throws MalformedURLException, IOException, ServiceException {
		if (id == null) {
			return null;
		}
		ControlFeed cFeed = fEntry.getControlFeed();
		for (ControlEntry cEntry : cFeed.getEntries()) {
			if (cEntry.getId() != null && cEntry.getId().split("!")[0].equals(id)) {
				return cEntry;
			}
		}
		return null;
	}

	/**
	 * Returns the deleted entry, or null when no entry has that id.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E deleteEntry(F feed, String id) throws Exception {
		E entry = findEntry(feed, id);
		if (entry != null) {
			entry.delete();
		}
		return entry;
	}

	/**
	 * Returns the deleted entry, or null when no entry has that title.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E deleteEntryByTitle(F feed, String title) throws Exception {
		E entry = findEntryByTitle(feed, title);
		if (entry != null) {
			entry.delete();
		}
		return entry;
	}

	/**
	 * Linear scan of the feed's loaded entries that returns the first exact id match. A null id
	 * returns null.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findEntry(F feed, String id) {
		if (id != null) {
			for (E entry : feed.getEntries()) {
				if (entry.getId() != null && entry.getId().equals(id)) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Compares the plain text of each title and returns the first match. A null title returns
	 * null.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findEntryByTitle(F feed, String title) {
		if (title != null) {
			for (E entry : feed.getEntries()) {
				if (entry.getTitle() != null && entry.getTitle().getPlainText() != null && entry.getTitle().getPlainText().equals(title)) {
					return entry;
				}
			}
		}
		return null;
	}
	
	/**
	 * Prints the name and content type on one line. For a multipart type, the source is parsed
	 * with MimeMultipart and one tab-indented line per body part lists its type and headers. A
	 * source that is not multipart gets no trailing newline.
	 */
	public static void printDataSource(DataSource ds, PrintStream pw) throws MessagingException {
		pw.print("Name=" + ds.getName());
		pw.print(", Content-Type=" + ds.getContentType());
		if (ds.getContentType() != null && ds.getContentType().contains("multipart/")) {
			MimeMultipart mp = new MimeMultipart(ds);
			pw.println();
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				pw.print("\tContentType=" + bp.getContentType());
				pw.print(", ");
				pw.print("Headers=[");
				@SuppressWarnings("unchecked")
				Enumeration<javax.mail.Header> headers = (Enumeration<javax.mail.Header>)bp.getAllHeaders();
				while (headers.hasMoreElements()) {
					javax.mail.Header header = headers.nextElement();
					pw.print(header.getName());
					pw.print("=");
					pw.print(header.getValue());
					if (headers.hasMoreElements()) {
						pw.print(",");
					}
				}
				pw.print("]");
				pw.println();
			}
		}
		
	}
	
	/**
	 * Always throws. It reads the response body, so it must run before the connection is released.
	 * The message is descr followed by the trimmed body after a colon and newline, when the body
	 * is non-empty.
	 */
	private static void throwServiceException(PostMethod method, int status, String descr) throws ServiceException, IOException {

		String content = method.getResponseBodyAsString();
		content = content == null ? "" : content.trim();
		throw new ServiceException(descr
				+ (content.length() > 0 ? ":\n" + content : ""));
	}

	
}
