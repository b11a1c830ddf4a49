package com.obvefen.forms.client;

import com.google.gdata.client.Service;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.ExpectContinueMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class Helper {

	public static final String MEDIATYPE_APP_XML = "application/xml";
	public static final String MEDIATYPE_TEXT_JAVASCRIPT = "text/javascript";
	public static final String MEDIATYPE_TEXT_HTML = "text/html";
    /**
     * Groups are tenant, user, app, "form" or "flow", and instance id. Each segment stops at the
     * next '/'. Callers use find(), so a prefix such as /api/feeds may come before the match.
     */
    public static final Pattern FORM_INSTANCE_URL_PATTERN = Pattern.compile("/tn/([^/]*)/user/([^/]*)/app/([^/]*)/(form|flow)/([^/]*)");

    /**
     * The type matches by identity or by prefix, so "application/atom+xml" also matches
     * "application/atom+xml;type=feed". The first link in list order wins, and null is returned
     * when nothing matches.
     */
    public static Link getFirstLink(List<Link> links, String rel, String type) {
        for (Link lnk : links) {
            if ((lnk.getType() == type || (lnk.getType() != null && lnk.getType().startsWith(type)))
                 && 
                (lnk.getRel() == rel || lnk.getRel().equals(rel))) {
                return lnk;
            }
        }
        return null;
    }
    
    /**
     * A Map value is rendered in the generateData tree form, and null becomes the empty string. An
     * empty Map yields null from generateData.
     */
    public static String getParameterValue(Object value) {
    	if (value instanceof Map<?,?>) {
    		return generateData((Map<String,Object>)value);
    	} 
    	
    	if (value != null) {
    		return value.toString();
    	}
    	
    	return "";
    }

    /**
     * A null key means no parameters, so the link comes back unchanged.
     */
    public static Link setParameters(Link lnk, String key, Object value) {
    	Map<String,Object> params = null;
    	if (key != null) {
    		params = new HashMap<String,Object>();
    	
    		params.put(key, value);
    	}
    	
    	return setParameters(lnk, params);
    }
    
    /**
     * Returns a new Link and leaves lnk untouched. Parameters passed in win over ones already in
     * the href query.
     */
    public static Link setParameters(Link lnk, 
    							     Map<String, Object> params) {
        if (lnk == null) {
            return null;
        }

        if (params == null || params.size() == 0) {
            return lnk;
        }
       
        // Copies the map so the merge below never writes into the caller's map.
        params = new HashMap<String,Object>(params);
        
        try {
            String base = lnk.getHref();
            
            String query = new URL(lnk.getHref()).getQuery();
            if (query != null) {
                String queryParameters[] = query.split("&");

                for (int i = 0; i < queryParameters.length; i++) {
                    // parse all the query parameters and put them into the params
                    // object if not already there
                    String queryParameter[] = queryParameters[i].split("=");

                    // A query parameter without '=' is kept with a null value, which
                    // getQueryParameters renders as empty, so "a" becomes "a=".
                    if (queryParameter.length > 0 && !params.containsKey(queryParameter[0])) {
                    	params.put(queryParameter[0], 
                                   queryParameter.length > 1 ? (queryParameter[1] != null ? decode(queryParameter[1]) : "") : null);
                    }
                }
                // The rebuilt query is encoded and follows HashMap order, so the original
                // parameter order is not kept.
                return new Link(lnk.getRel(), lnk.getType(), base.replace(query, getQueryParameters(params, true)));
            } 
            
            return new Link(lnk.getRel(), lnk.getType(), base + "?" + getQueryParameters(params, true));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static String stripParameter(String url, String param) {
        int index = url.indexOf('?');
        if (index < 0) {
            return url;
        }
         
        try {
            URL baseUrl = new URL(url);
            
            String query = baseUrl.getQuery();
            if (query == null)  {
                return url;
            }

            Map<String,Object> params = new HashMap<String,Object>();
            String queryParameters[] = query.split("&");
            for (int i = 0; i < queryParameters.length; i++) {
                // parse all the query parameters and keep all but the stripped one
                String queryParameter[] = queryParameters[i].split("=");
                
                if (queryParameter.length > 0 && !param.equals(queryParameter[0])) {
                    params.put(queryParameter[0], 
                              queryParameter.length > 1 ? (queryParameter[1] != null ? decode(queryParameter[1]) : "") : null);
                }
            }
            
            if (params.isEmpty()) {
                return url.substring(0, index);
            }

            return url.substring(0, index + 1) + getQueryParameters(params, true);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Form encoding in UTF-8, so a space becomes '+'. A null input passes through as null.
     */
    protected static String encode(String s) {
        if (s == null) {
            return null;
        }

        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not supported by the JVM", e);
        }       
    }
    
    protected static String decode(String s) {
        if (s == null) {
            return null;
        }
        
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not supported by the JVM", e);
        }       
    }
    
    /**
     * Only values are encoded, never keys. With encode true, {a:"x y"} gives "a=x+y". Entries
     * appear in the map's iteration order, and null or empty params give "".
     */
    public static String getQueryParameters(Map<String, Object> params, boolean encode) {
        StringBuilder sb = new StringBuilder();

        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = getParameterValue(entry.getValue());
                sb.append(entry.getKey()).append('=').append(encode ? encode(value) : value);
            }
        }

        return sb.toString();
    }

    /**
     * Generates the String format of a tree data-structure of a Map containing nested Maps
     * and data values. The tree generated is used to pass Java object data to a Obvefen forms.
     */
    public static String generateData(Map<String,Object> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        sb.append('(');
        boolean first = true;
        for (Map.Entry<String, Object> data1 : data.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            
            sb.append(data1.getKey());
            sb.append(':');
            if (data1.getValue().getClass().isArray()) {
            	sb.append("!(");
            	boolean f = true;
            	for (Object o : (Object[])data1.getValue()) {
            		if (!f) {
            			sb.append(",");
            		}
            		if (o instanceof CharSequence) {
            			sb.append('\'');
            		}
            		// A null array element adds nothing, so [null,"a"] renders as "!(,'a')".
            		if (o != null) {
            			sb.append(o.toString());
            		}
            		if (o instanceof CharSequence) {
            			sb.append('\'');
            		}
            		f = false;
            	}
            	sb.append("!)");
            } else { 
            	if (data1.getValue() instanceof CharSequence) {
            		sb.append('\'');
            	}
            	if (data1.getValue() != null) {
            		sb.append(data1.getValue().toString());
            	}
            	if (data1.getValue() instanceof CharSequence) {
            		sb.append('\'');
            	}
            }
            first = false;
        }
        sb.append(')');

        return sb.toString();
    }

    /**
     * Each source becomes a FilePart whose name and file name are both source.getName(), using
     * charset utf-8.
     */
    public static void addParts(final MultipartPostMethod post, List<MediaSource> documents) throws IOException {
        if (documents == null) {
            return;
        }
        
        final Part[] parts = new Part[documents.size()];
        int i = 0;
        for (final MediaSource source : documents) {
            PartSource ps;
            // A negative content length means the size is unknown, and the whole source is held in
            // memory.
            if (source.getContentLength() < 0) {
                // If we don't know the size, we have to write the whole thing into a ByteArrayOutputStream.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                MediaSource.Output.writeTo(source, baos);
                ps = new ByteArrayPartSource(source.getName(), baos.toByteArray());
            } else {
                // The content length is known so we can use a InputStream directly.
                ps = new PartSource() {
                    
                    // Opens the source's stream each time the part is written.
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
            
            post.addPart(new FilePart(source.getName(), 
                                      ps, 
                                      source.getContentType(),
                                      "utf-8"));
        }
    }
    
    /**
     * Creates a new form instance and returns its URL.
     * @throws ServiceException
     */
    public static URL createFormInstance(Service s, 
    									 Link l,
    									 Map<String, Object> linkParams,
    									 List<MediaSource> documents, 
    									 boolean embed) throws ServiceException {
        ExpectContinueMethod post = null;
        
        if (embed) {
        	// This puts "_accept" into the caller's own map, because the copy is made only after
        	// this point.
        	if (linkParams == null) {
        		linkParams = new HashMap<String,Object>();	
        	}
        	linkParams.put("_accept", MEDIATYPE_TEXT_JAVASCRIPT);
        }
        
        Map data = null;
        if (linkParams != null) {
        	// Copies the map so removing "_data" leaves the caller's map intact.
        	linkParams = new HashMap(linkParams);
	        data = (Map) linkParams.remove("_data");
        }

        try {
        	// With no data and no documents, a plain form post is used, and the parameters go both
        	// into the URL and into the body.
        	if ((data == null) && (documents == null || documents.size() == 0)) {
            	// no multipart required
            	l = Helper.setParameters(l, linkParams);
            	
	            PostMethod p = new PostMethod(l.getHref());
	
	            // Redirects must not be followed, because the 301 or 302 itself carries the
	            // instance URL in Location.
	            p.setFollowRedirects(false);
	            p.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
	
	            if (embed) {
	            	p.setRequestHeader("Accept", MEDIATYPE_TEXT_JAVASCRIPT);
	            }
	            
	    		String query = Helper.getQueryParameters(linkParams, true);
	    		p.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	    		p.setRequestBody(query);
	            
	            post = p;
        	} else {
            	l = Helper.setParameters(l, linkParams);
            	
	            MultipartPostMethod p = new MultipartPostMethod(l.getHref());
	
	            p.setFollowRedirects(false);
	            p.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
	
	            if (embed) {
	            	p.setRequestHeader("Accept", MEDIATYPE_TEXT_JAVASCRIPT);
	            }
	
	            if (data != null) {
	            	p.addPart(new StringPart("_data", generateData(data)));
	            }
	            
	            addParts (p, documents);
	            
	            post = p;
        	}
        } catch (IOException ex) {
            throw new ServiceException(ex);
        } 
         
        try {
            HttpClient client = ((FormsService)s).getHttpClient();
            
            int status = client.executeMethod(post);
            // Only 301 and 302 count as success; any other status, including 200, fails.
            if (status != HttpURLConnection.HTTP_MOVED_PERM &&
                status != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new ServiceException("Could not instantiate form");
            }
            
            Header h = post.getResponseHeader("Location");
            if (h == null) {
                throw new ServiceException("Could not instantiate form");
            }
            
            // Reads the body to its end and discards it before the connection is released, as
            // HttpClient expects for connection reuse.
            readStream(post.getResponseBodyAsStream(), null);   
            
            String location = h.getValue();
            return new URL(location);
        } catch (HttpException ex) {
            throw new ServiceException(ex);
        } catch (IOException ex) {
            throw new ServiceException(ex);
        } finally {
            // post is always set here, because both branches assign it or throw first.
            post.releaseConnection();
        }
    }
    
    /**
     * Copies until read returns 0 or -1; a null os discards the data. Neither stream is closed.
     */
    public static void readStream(InputStream is, OutputStream os) throws IOException {
        byte data[] = new byte[4096];
        int nb;
        while ((nb = is.read(data)) > 0) {
            if (os != null) {
                os.write(data, 0, nb);
            }
        }
    }
    
	public static void nextActivity(FormsService s, URL formUrl) {
  		// Appends with '&', so formUrl must already carry a query. The status is not checked.
  		PostMethod post = new PostMethod(formUrl.toString() + "&nextActivityTypeId=next");
  		post.addParameter("formAction", "Submit");
  		
  		HttpClient client = s.getHttpClient();
  		
        try {
    		client.executeMethod(post);
    		
    		readStream(post.getResponseBodyAsStream(), null);   
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } finally {
            post.releaseConnection();
        }
	}

	public static void previousActivity(FormsService s, URL formUrl) {
  		// Appends with '&', so formUrl must already carry a query. The status is not checked.
  		PostMethod post = new PostMethod(formUrl.toString() + "&nextActivityTypeId=previous");
  		post.addParameter("formAction", "Submit");
  		
  		HttpClient client = s.getHttpClient();
  		
        try {
    		client.executeMethod(post);
    		
    		readStream(post.getResponseBodyAsStream(), null);   
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            post.releaseConnection();
        }
	}

	public static void submitInstance(FormsService s, URL formUrl) {
  		// Appends with '&', so formUrl must already carry a query. The status is not checked.
  		PostMethod post = new PostMethod(formUrl.toString() + "&nextActivityTypeId=finish");
  		post.addParameter("formAction", "Submit");
  		
  		HttpClient client = s.getHttpClient();
  		
        try {
    		client.executeMethod(post);
    		
    		readStream(post.getResponseBodyAsStream(), null);   
    		
    		post.getRequestHeaders();
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } finally {
            post.releaseConnection();
        }
	}
	
	public static void cancelInstance(FormsService s, URL fUrl) {
  		// Appends with '&', so formUrl must already carry a query. The status is not checked.
  		PostMethod post = new PostMethod(fUrl.toString() + "&nextActivityTypeId=dispose");
  		post.addParameter("formAction", "Cancel Changes");
  		
  		HttpClient client = s.getHttpClient();
  		
        try {
    		client.executeMethod(post);
    		
    		readStream(post.getResponseBodyAsStream(), null); 
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } finally {
            post.releaseConnection();
        }
	}    

	/**
	 * A form is saved by posting to path + "/save", and a flow by the query
	 * nextActivityTypeId=save. Any query already on url is dropped, because the URI is rebuilt
	 * from its parts.
	 */
	public static void saveInstance(FormsService s, URL url) {
		String query = null;

		String path = url.getPath();
		if (!url.getPath().contains("/flow")) {
			path += "/save";
		} else {
	  		query = "nextActivityTypeId=save";
		}
  		
		PostMethod post = null; 
  		HttpClient client = s.getHttpClient();
  		
        try {
            post = new PostMethod(new URI(url.getProtocol(), 
										  null,
										  url.getHost(),
										  url.getPort(),
										  path,
										  query,
										  null).toString());
    		int status = client.executeMethod(post);
    		
    		// Only 200 is accepted as a successful save.
    		if (status != HttpURLConnection.HTTP_OK) {
    			 throw new RuntimeException("Could not save form/flow");
    		}
    		
    		readStream(post.getResponseBodyAsStream(), null); 
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
         }
            finally {
            post.releaseConnection();
        }
	}
	
	/**
	 * The status is not checked, so an error page is returned like any other body. The bytes are
	 * decoded with the platform default charset.
	 */
	public static String getInstanceXHTML(FormsService s, URL url) {
  		HttpClient client = s.getHttpClient();
  		GetMethod get = null;
  		
        try {
      		get = new GetMethod(url.toString());
      		
      		client.executeMethod(get);

      		ByteArrayOutputStream baos = new ByteArrayOutputStream();
      		readStream(get.getResponseBodyAsStream(), baos); 
      		return baos.toString();
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } finally {
        	if (get != null) {
        		get.releaseConnection();
        	}
        }
	}
	
	public static String getInstanceState(FormsService s, URL url) {
  		HttpClient client = s.getHttpClient();
        GetMethod get = null;
  		
        try {
        	String path = "/state";
        	// Any occurrence of "flow" in the full URL string, not only in the path, selects the
        	// flow state path.
        	if (url.toString().contains("flow")) {
        		path = "/current/state";
        	}
            // The multi-argument URI constructor quotes characters that are illegal in the path.
            // Any query or fragment on url is not carried over.
            get = new GetMethod(new URI(url.getProtocol(), 
    										null,
    										url.getHost(),
    										url.getPort(),
    										url.getPath() + path,
    										null,
    										null).toString());
            int status = client.executeMethod(get);
    		
            if (status != HttpURLConnection.HTTP_OK) {
            	throw new RuntimeException("Could not get state. Status " + status);
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readStream(get.getResponseBodyAsStream(), baos); 
            return baos.toString();
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
         }
            finally {
            if (get != null) {
            	get.releaseConnection();
            }
        }
	}
	
	/**
	 * Sends the new value as a PUT tunnelled through POST via "_method=put". Returns the response
	 * body decoded with the platform default charset.
	 */
	public static String updateControlValue(FormsService s,
		 									URL url,
		 									String controlName, 
		 									String value) {
  		HttpClient client = s.getHttpClient();
        PostMethod post = null;
  		
        try {
			// Example: value abc is sent as state={'value':'abc'}. The URI constructor below
			// quotes the characters that are illegal in a query.
			value = "{'value':'" + value + "'}";
			String path = "/control/" + controlName;
        	if (url.getPath().contains("flow")) {
        		path = "/current/control/" + controlName;
        	}
			post = new PostMethod(new URI(url.getProtocol(), 
    								  	  null,
    									  url.getHost(),
    									  url.getPort(),
    									  url.getPath() + path,
    									  "_method=put&_valueUpdate=true&state=" + value,
    									  null).toString());
        	int status = client.executeMethod(post);
    		
        	if (status != HttpURLConnection.HTTP_OK) {
        		throw new RuntimeException("Could not update control " + controlName + " with value " + value + " for form " + url);
        	}
        	
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            readStream(post.getResponseBodyAsStream(), baos); 
            return baos.toString();
        } catch (HttpException  ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
         }
            finally {
            if (post != null) {
            	post.releaseConnection();
            }
        }
	}	

	/**
	 * Returns the instance id in group 5, or null when the path does not match the pattern.
	 */
	public static String getSubmissionIdFromInstance(URL formInstanceUrl) {
        if (formInstanceUrl.getPath() == null) {
            return null;
        }

        //  Form: http://localhost:8080/api/feeds/tn/flex/user/joe/app/1234/form/456 => 456, http(s)://localhost:8080/tn/flex/user/joe/app/1234/form/456/xhtml/popup.html => 456
        //  Flow: http://localhost:8080/api/feeds/tn/flex/user/joe/app/1234/flow/456 => 456, http(s)://localhost:8080/tn/flex/user/joe/app/1234/flow/456/xhtml/popup.html => 456
        
        Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
        if (m.find()) {
            return m.group(5);
        } 
        return null;
    }

    /**
     * Keeps protocol, host, port and path; the query and fragment are dropped. A port of -1 stays
     * -1, so the default port is kept.
     */
    public static URL removeQuery(URL url) {
		try {
			return new URL(url.getProtocol(), 
					  	   url.getHost(),
					  url.getPort(),
							   url.getPath());
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
