package com.obvefen.forms.client;

import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.obvefen.forms.client.util.EasySSLProtocolSocketFactory;
import com.google.gdata.client.AuthTokenFactory;
import com.google.gdata.client.ClientLoginAccountType;
import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.http.GoogleCookieHelper;
import com.google.gdata.client.http.GoogleGDataRequest;
import com.google.gdata.client.media.MediaService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.xml.XmlNamespace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Java client library for the obvefen Forms Services.
 */
public class FormsService extends MediaService {
    /**
     * Prints the same identification string that the helper requests send as their User-Agent.
     */
    public static void main(String[] args) {
        System.out.println(getImplementationTitle());
    }

    /**
     * Our own implementation of a <code>AuthTokenFactory</code> so that we
     * can add custom user-headers to the Authorization.
     *
     * The auth token is built locally as a Basic credential from the user name
     * and password, prefixed by the client id when one is set.
     */
    class ObvefenAuthTokenFactory extends GoogleAuthTokenFactory {

        public ObvefenAuthTokenFactory(String serviceName, String applicationName, String scheme, String host,
                TokenListener listener) {
            super(serviceName, applicationName, scheme, host, listener);
        }

        @Override
        public void setUserToken(String token) {
            // The token is used as it is. The Authorization header becomes "Basic " followed by
            // the token, for every URL and method.
            setAuthToken(new UserToken(token) {

                @Override
                public String getAuthorizationHeader(URL url, String method) {
                    return java.text.MessageFormat.format(AUTH_TOKEN, token);
                }

            });
        }

        /**
         * Builds the credential locally, without making a request. The user name passed in is
         * recorded on the service, which is why loginAs sets it again afterwards.
         */
        @Override
        public String getAuthToken(String username, String password, String captchaToken, String captchaAnswer,
                String serviceName, String applicationName, ClientLoginAccountType accountType)
                throws AuthenticationException {
            // Ignore application passed in as it is not used
            FormsService.this.username = username;
            try {
                // clientId starts as a random UUID for each service instance, so a login normally
                // encodes three colon-separated fields, such as "<uuid>:u1@t1:secret". With a null
                // clientId only "user:password" is encoded.
                if (clientId != null) {
                    return Base64.encode((clientId + ":" + username + ":" + password).getBytes(CHARSET));
                } else {
                    return Base64.encode((username + ":" + password).getBytes(CHARSET));
                }
            } catch (UnsupportedEncodingException e) {
                // Highly unlikely because UTF-8 must be supported
                throw new AuthenticationException("Could not generate authentication " + "token: " + e.getMessage());
            }
        }

        /**
         * The braces are a MessageFormat placeholder. A quote character in this pattern would
         * change how it is parsed.
         */
        private static final String AUTH_TOKEN = "Basic {0}";

    }

    public static final String CHARSET = "UTF-8";

    /**
     * getTenant returns this when the user name has no tenant after '@'.
     */
    public static final String DEFAULT_TENANT = "d";

    /**
     * Read once, at class initialisation, from the package's manifest information.
     */
    public static final String OBVEFEN_SERVICE_VERSION = "obvefen/" + FormsService.class.getPackage()
            .getImplementationVersion();

    
    /** default timeout for connect and read limits */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * The trailing slash matters. Relative paths such as "web/login" resolve against it to
     * "/obvefen/web/login", whereas without it the last path segment would be replaced.
     */
    public static final String DEFAULT_CONTEXT_PATH = "/obvefen/";

    // A pool of connections for making HTTP requests. We reuse the same
    // connection manager for all instances of FormsService, so all
    // requests are pooled.
    protected static MultiThreadedHttpConnectionManager HTTP_CONNECTION_MANAGER = new MultiThreadedHttpConnectionManager();
    static {
        // The pool is static and shared, so these limits count connections across every
        // FormsService in the JVM: at most 100 in total and at most 100 to any one host. Each
        // request must release its connection or the pool runs dry.
        HTTP_CONNECTION_MANAGER.getParams().setDefaultMaxConnectionsPerHost(100);
        HTTP_CONNECTION_MANAGER.getParams().setMaxTotalConnections(100);
        // Runs during class initialisation. The declaration of httpClientTimeout below has no
        // initializer, so reaching it does not reset this value.
        httpClientTimeout = DEFAULT_TIMEOUT;
    }

    private static Integer httpClientTimeout;

    /**
     * Negative values are stored as 0. The value is static and shared by all instances, and
     * createClient reads it only when it builds a client.
     */
    public void setClientTimeout(Integer timeout) {
        if (timeout != null && timeout.intValue() < 0) timeout = 0;
        httpClientTimeout = timeout;
    }

    public static final String LOGIN_URL = "web/login";

    public static final String LOGOUT_URL = "web/logout";

    /*
     * This property is for turning on support for accepting self-signed https
     * certificates. If not set to true, validation is present.
     */
    public static final String ACCEPT_SELF_SIGNED_CERT_PROPPERTY = "obvefen.client.selfsigned-certificates";

    /* obvefen specific fields */
    public static final String OBVEFEN_SCHEMA = "http://schemas.obvefen.com/fdata/2008";

    public static final String OBVEFEN_SCHEMA_ALIAS = "fd";

    public static final String OBVEFEN_KIND_SCHEME = OBVEFEN_SCHEMA + "#kind";

    public static final String SCHEME_KIND_FORM = "FORM";

    public static final String SCHEME_KIND_FLOW = "FLOW";

    public static final String OBVEFEN_STATE_SCHEME = OBVEFEN_SCHEMA + "#submissionstate";

    public static final String SCHEME_STATE_SAVED = "SAVED";

    public static final String SCHEMA_STATE_PENDING = "PENDING";

    public static final String SCHEMA_STATE_SUBMITTED = "SUBMITTED";

    public static final XmlNamespace OBVEFEN_SCHEMA_NS = new XmlNamespace(OBVEFEN_SCHEMA_ALIAS, OBVEFEN_SCHEMA);

    /**
     * Used as the User-Agent on helper requests and as the service version. When the classes are
     * not in a jar, both version and revision read "DEV", for example "Obvefen/formsAPI (Linux;
     * amd64; 6.1; en; Java) DEV-rDEV".
     */
    public static String getImplementationTitle() {
        return "Obvefen/formsAPI " + "(" + System.getProperty("os.name") + "; " + System.getProperty("os.arch") + "; "
                + System.getProperty("os.version") + "; " + System.getProperty("user.language") + "; Java)" + " "
                + (getImplementationVersion() != null ? getImplementationVersion() : "DEV") + "-r"
                + (getImplementationRevision() != null ? getImplementationRevision() : "DEV");
    }

    public static String getImplementationVersion() {
        String version = FormsService.class.getPackage().getImplementationVersion();
        // An empty version is treated the same as a missing one.
        return (version == null || version.length() == 0) ? null : version;
    }

    public static String getImplementationRevision() {
        // Finds the jar that holds this class and reads the revision from that jar's own manifest,
        // not from whichever manifest comes first on the class path.
        String resClass = '/' + FormsService.class.getName().replace('.', '/') + ".class";
        URL url = FormsService.class.getResource(resClass);
        if (url == null)
            return null;

        String classPath = url.toString();
        if (!classPath.startsWith("jar:"))
            return null;

        try {
            // For example, "jar:file:/lib/forms.jar!/com/obvefen/forms/client/FormsService.class"
            // becomes "jar:file:/lib/forms.jar!/META-INF/MANIFEST.MF".
            URL mainRevisionURL = new URL(classPath.replace(resClass, "/META-INF/MANIFEST.MF"));
            try (java.io.InputStream in = mainRevisionURL.openStream()) {
                java.util.jar.Manifest mf = new java.util.jar.Manifest(in);
                java.util.jar.Attributes mainAttribs = mf.getMainAttributes();
                return mainAttribs.getValue("Implementation-Revision");
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // Any failure to open or parse the manifest is reported as no revision.
        return null;
    }

    /**
     * getAuthToken puts this in front of the user name and password.
     */
    private String clientId = java.util.UUID.randomUUID().toString();

    // The service URL, protocol and host.
    private URL baseUrl;

    private String username;

    // HttpClient used for all requests.
    private HttpClient client;

    private Properties properties;

    /**
     * Constructor.
     *
     * Interface for the mechanism used is HTTP, not HTTPS (not secure).
     *
     * @param hostname
     *            URL on which the forms service is running
     * @param port
     *            to connect on
     * @throws MalformedURLException
     *             if hostname not a valid URL
     */
    public FormsService(String hostname, int port) throws MalformedURLException {
        this(hostname, port, null);
    }

    /**
     * Constructor.
     *
     * Interface for the mechanism used is HTTP, not HTTPS (not secure).
     *
     * @param hostname
     *            URL on which the forms service is running
     * @param port
     *            to connect on
     * @param properties
     * @throws MalformedURLException
     *             if hostname not a valid URL
     */
    public FormsService(String hostname, int port, Properties properties) throws MalformedURLException {
        this(null, hostname, port, properties);
    }

    /**
     * Constructor.
     *
     * Uses HTTP when no scheme is given.
     *
     * @param scheme
     *            protocol to use, or {@code null} for HTTP
     * @param hostname
     *            URL on which the forms service is running
     * @param port
     *            to connect on
     * @param properties
     * @throws MalformedURLException
     *             if hostname not a valid URL
     */
    public FormsService(String scheme, String hostname, int port, Properties properties) throws MalformedURLException {
        this(new URL((scheme == null) ? "http" : scheme, hostname, port, DEFAULT_CONTEXT_PATH), properties);
    }

    public FormsService(URL baseUrl, Properties propToUse) throws MalformedURLException {
        // The auth token is built by our own factory and captcha is not used,
        // hence these are null.
        super("obvefen", null, null, null);
        
        this.baseUrl = baseUrl;

        // Must be set before createClient runs, because createClient reads getProperties() to
        // decide on self-signed certificate support.
        properties = (propToUse != null) ? propToUse : new Properties();
        client = createClient(this.baseUrl);
        // Runs after the client exists, so the overrides below pass the timeout to the HttpClient
        // as well as to the base service.
        setConnectTimeout(DEFAULT_TIMEOUT);
        setReadTimeout(DEFAULT_TIMEOUT);
        setChunkedMediaUpload(-1);

        AuthTokenFactory factory = new ObvefenAuthTokenFactory("obvefen", "forms", baseUrl.getProtocol(), baseUrl
                .getHost()
                + ':' + baseUrl.getPort(), this);
        setAuthTokenFactory(factory);

        /* Add our default extensions */

        new UserFeed().declareExtensions(getExtensionProfile());
        // Each feed and entry type registers its XML extensions on the service's profile. This has
        // to happen before this service parses any of these feeds or entries.
        new UserEntry().declareExtensions(getExtensionProfile());
        new ApplicationFeed().declareExtensions(getExtensionProfile());
        new ApplicationEntry().declareExtensions(getExtensionProfile());
        new ThemeFeed().declareExtensions(getExtensionProfile());
        new ThemeEntry().declareExtensions(getExtensionProfile());
        new FormTypeFeed().declareExtensions(getExtensionProfile());
        new FormTypeEntry().declareExtensions(getExtensionProfile());
        new ControlTypeFeed().declareExtensions(getExtensionProfile());
        new ControlTypeEntry().declareExtensions(getExtensionProfile());
        new SchemaFeed().declareExtensions(getExtensionProfile());
        new SchemaEntry().declareExtensions(getExtensionProfile());
        new SubmissionFeed().declareExtensions(getExtensionProfile());
        new SubmissionEntry().declareExtensions(getExtensionProfile());
        new TaskFeed().declareExtensions(getExtensionProfile());
        new TaskEntry().declareExtensions(getExtensionProfile());
        new DocumentTypeFeed().declareExtensions(getExtensionProfile());
        new DocumentTypeEntry().declareExtensions(getExtensionProfile());
    }

    /**
     * Sets the connection timeout of requests.
     *
     * @param timeout
     *            timeout in ms. 0 means don't timeout
     */
    @Override
    public void setConnectTimeout(int timeout) {
        super.setConnectTimeout(timeout);
        // client is null until the constructor has run createClient, so this check keeps earlier
        // calls from failing.
        if (getHttpClient() != null) {
            getHttpClient().setConnectionTimeout(timeout);
        }
    }

    /**
     * Sets the read timeout on HTTP requests.
     *
     * @param timeout
     *            timeout in ms. 0 means don't timeout
     */
    @Override
    public void setReadTimeout(int timeout) {
        super.setReadTimeout(timeout);
        if (getHttpClient() != null) {
            // HttpClient's setTimeout is the socket read timeout.
            getHttpClient().setTimeout(timeout);
        }
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    /**
     * Get the version of the service as a readable String.
     *
     * @return the obvefen service version.
     */
    @Override
    public String getServiceVersion() {
        return getImplementationTitle();
    }

    /**
     * Returns the current username.
     *
     * @return the username
     */
    public String getUsername() {
        // Never returns null, so getTenant can call contains on the result without a check.
        if (username == null) {
            return "";
        }
        return username;
    }

    /**
     * Set userName.
     *
     * @param username
     */
    public void setUserName(String username) {
        this.username = username;
    }

    /**
     * Extract and return the tenant from the current username. If there is no
     * current username set, return the default tenant
     */
    public String getTenant() {
        String tenant = null;
        // "u1@t1" gives "t1". "a@b@c" gives "b@c", because only the first '@' splits. "u1" and
        // "u1@" fall back to DEFAULT_TENANT.
        if (getUsername().contains("@")) {
            tenant = getUsername().split("@", 2)[1];
        }
        if (tenant == null || tenant.length() == 0) {
            tenant = FormsService.DEFAULT_TENANT;
        }
        return tenant;
    }

    public Properties getProperties() {
        return properties;
    }

    public HttpClient getHttpClient() {
        return client;
    }

    public MediaSource getMedia(String src) throws IOException, ServiceException {
        // A null source gives null instead of an exception.
        if (src == null)
            return null;
        MediaContent content = new MediaContent();
        content.setUri(src);
        return getMedia(content);
    }

    /**
     * Login with the given username and password.
     *
     * This should be invoked before any of the other service calls are made. If
     * you use the UTF-8 encoding for the username and password, non-ASCII
     * characters can be supported.
     *
     * @param user
     *            the full username (including tenant name) to log into
     * @param password
     *            corresponding password for the given user
     * @throws ServiceException
     * @throws IllegalArgumentException
     *             If user is {@code null}
     */
    public synchronized void login(String user, String password) throws ServiceException {
        if (user == null) {
            throw new IllegalArgumentException("Invalid null username");
        }
        // ObvefenAuthTokenFactory.getAuthToken builds the token locally from these values.
        setUserCredentials(user, password);
    }

    /**
     * Login as the given user, authenticating with the tenant administrator's
     * credentials.
     *
     * @param loginAsUsername
     *            user to log in as
     * @param adminUsername
     *            administrator username of the tenant
     * @param adminPassword
     *            administrator password
     * @throws ServiceException
     * @throws IOException
     * @throws IllegalArgumentException
     *             If loginAsUsername is {@code null}
     */
    public synchronized AutoLoginUserInfo loginAs(String loginAsUsername, String adminUsername, String adminPassword)
            throws ServiceException, IOException {
        if (loginAsUsername == null)
            throw new IllegalArgumentException("Invalid null username");

        // Delegates with no extra user details: not virtual, and no roles, names, email or custom
        // parameters.
        return loginAs(loginAsUsername, adminUsername, adminPassword, false, null, null, null, null, null);
    }

    /**
     * Login as the given user, authenticating with the tenant administrator's
     * credentials.
     *
     * @param loginAsUsername
     *            user to log in as
     * @param adminUsername
     *            administrator username of the tenant
     * @param adminPassword
     *            administrator password
     * @param virtual
     *            create as a virtual user
     * @param roles
     *            roles for the user to log in as
     * @param firstname
     * @param lastname
     * @param email
     * @param customParams
     *            extra information that the security manager uses to create the
     *            user
     * @throws ServiceException
     * @throws IOException
     * @throws IllegalArgumentException
     *             If loginAsUsername is {@code null}
     */
    public synchronized AutoLoginUserInfo loginAs(String loginAsUsername, String adminUsername,
            String adminPassword, boolean virtual, List<String> roles, String firstname, String lastname,
            String email, Map<String, String> customParams) throws ServiceException, IOException {
        if (loginAsUsername == null)
            throw new IllegalArgumentException("Invalid null username");

        // Clears the cached info, so getAutoLoginUserInfo below asks the server again for this
        // login.
        alui = null;
        // construct the login string
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("loginAsUsername", loginAsUsername);
            jobj.put("adminUsername", adminUsername);
            jobj.put("virtual", virtual);

            if (firstname != null)
                jobj.put("firstname", firstname);
            if (lastname != null)
                jobj.put("lastname", lastname);
            if (email != null)
                jobj.put("email", email);
            if (roles != null && !roles.isEmpty()) {
                JSONArray jarr = new JSONArray();
                jobj.put("roles", jarr);
                for (String role : roles) {
                    jarr.put(role);
                }
            }
            if (customParams != null) {
                // Custom parameters are written after the fixed fields, so a key such as "email"
                // or "virtual" overwrites the value set above.
                for (String key : customParams.keySet()) {
                    jobj.put(key, customParams.get(key));
                }
            }

            // The JSON text stands in for the user name in the credential and is paired with the
            // administrator password. An example is
            // {"loginAsUsername":"u1","adminUsername":"admin@t1","virtual":false}, and the key
            // order is not fixed.
            setUserCredentials(jobj.toString(), adminPassword);

            // getAuthToken records the name it is given, which here is the JSON text. Setting the
            // administrator name back makes getTenant read the tenant from a name such as
            // "admin@t1".
            setUserName(adminUsername);
            return getAutoLoginUserInfo(getTenant());
        } catch (JSONException e) {
            throw new ServiceException(e);
        }
    }

    private AutoLoginUserInfo alui = null;

    /**
     * The result is cached until the next loginAs or logout. While it is cached, tenantId is
     * ignored.
     */
    public AutoLoginUserInfo getAutoLoginUserInfo(String tenantId) throws ServiceException, IOException {
        if (alui != null) {
            return alui;
        }
        URL urlToHit = new URL(baseUrl, "web/tn/" + tenantId + "/api");
        GDataRequest request = createRequest(GDataRequest.RequestType.QUERY, urlToHit, ContentType.ANY);
        request.execute();
        alui = new AutoLoginUserInfo();
        alui.apiKey = request.getResponseHeader("apikey.autologin");
        alui.designer = "true".equals(request.getResponseHeader("obvefen.designer"));
        alui.tenantId = request.getResponseHeader("obvefen.tenant");
        alui.securityManagerName = request.getResponseHeader("obvefen.security.manager");
        alui.edition = request.getResponseHeader("obvefen.edition");
        alui.version = request.getResponseHeader("obvefen.version");
        alui.revision = request.getResponseHeader("revision");
        try {
            // parseInt throws NumberFormatException for a missing (null) or non-numeric header, so
            // either limit then defaults to 0.
            alui.maxUsers = Integer.parseInt(request.getResponseHeader("obvefen.license.concurrent.users"));
        } catch (NumberFormatException e) {
            alui.maxUsers = 0;
        }
        try {
            alui.maxNamedUsers = Integer.parseInt(request.getResponseHeader("obvefen.license.max.users"));
        } catch (NumberFormatException e) {
            alui.maxNamedUsers = 0;
        }
        request.end();
        return alui;
    }

    /**
     * Logout of the obvefen site.
     *
     * @throws ServiceException
     */
    public synchronized void logout() throws ServiceException {
        // The cache is cleared before the request, so it is gone even when logout fails.
        alui = null;
        try {
            URL urlLogout = new URL(baseUrl, LOGOUT_URL);
            GDataRequest req = createRequest(GDataRequest.RequestType.INSERT, urlLogout, ContentType.JSON);
            // The request is ended in every case so its connection is returned.
            try {
                req.execute();
            } finally {
                req.end();
            }
        } catch (IOException ex) {
            throw new ServiceException("Logout failed: ", ex);
        } finally {
            // Runs whether or not the logout request succeeded, so later requests go through a
            // fresh request factory.
            setRequestFactory(new GoogleGDataRequest.Factory());
        }
    }

    @Override
    public void addCookie(GoogleGDataRequest.GoogleCookie c) {
        // Each cookie is also copied into the HttpClient's state, so the Helper methods that send
        // requests straight through getHttpClient() carry the same session. The copy is marked not
        // secure.
        super.addCookie(c);
        getHttpClient()
                .getState()
                .addCookie(
                        new Cookie(c.getDomain(), c.getName(), GoogleCookieHelper.getValue(c), c.getPath(), c
                                .getExpires(), false));
    }

    /**
     * @return the value of the csrf_secret_key cookie the server set for this session, or null
     */
    public String getCsrfSecretKey() {
        // Returns the first cookie with this name.
        for (GoogleGDataRequest.GoogleCookie c : getCookies()) {
            if ("csrf_secret_key".equals(c.getName())) {
                return GoogleCookieHelper.getValue(c);
            }
        }
        return null;
    }

    /**
     * Calls the feed class's static getFeedURL(URL) with the tenant base
     * "<baseUrl>web/tn/<tenant>/". For tenant "t1", FormTypeTemplateFeed then gives
     * ".../web/tn/t1/api/formtypetemplates". Returns null when the class has no such method.
     */
    public URL getFeedURL(Class<? extends BaseFeed> feedClass) {
        try {
            Method getFeedUrl = feedClass.getMethod("getFeedURL", new Class<?>[] { URL.class });
            return (URL) getFeedUrl.invoke(null, new Object[] {
                    new URL(baseUrl, "web/tn/" + getTenant() + "/") });
        } catch (NoSuchMethodException e) {
            return null; // class doesnt support static retrieval
        } catch (SecurityException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to get feed url", e);
        }
    }

    /**
     * Works like getFeedURL but calls the entry class's static getEntryURL(URL, String). A null
     * entryId is rejected before any reflection.
     */
    public URL getEntryURL(Class<? extends BaseEntry> entryClass, String entryId) {
        if (entryId == null)
            throw new NullPointerException("entryId is null");
        try {
            Method getEntryUrl = entryClass.getMethod("getEntryURL", new Class<?>[] { URL.class, String.class });
            return (URL) getEntryUrl.invoke(null, new Object[] {
                    new URL(baseUrl, "web/tn/" + getTenant() + "/"), entryId });
        } catch (NoSuchMethodException e) {
            return null; // class doesnt support static retrieval
        } catch (SecurityException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to get feed url", e);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to get feed url", e);
        }
    }

    /**
     * Creates a pre-configured HttpClient.
     *
     * @return the configured HttpClient.
     */
    private HttpClient createClient(URL baseUrl) {
        // Every client built here shares the static connection pool.
        HttpClient c = new HttpClient(HTTP_CONNECTION_MANAGER);

        // Support self-signed certificates when enabled by property.
        if ("https".equals(baseUrl.getProtocol()) && (baseUrl != null) && (getProperties() != null)
                && ("true".equals(getProperties().get(ACCEPT_SELF_SIGNED_CERT_PROPPERTY)))) {
            // Reached only when the base URL is https and the property is exactly the string
            // "true". The custom protocol is bound to this client's host configuration for the
            // base host and port.
            Protocol protocol = new Protocol("https", new EasySSLProtocolSocketFactory(), baseUrl.getPort());
            c.getHostConfiguration().setHost(baseUrl.getHost(), baseUrl.getPort(), protocol);
        }
        // A null timeout leaves HttpClient's default connection timeout in place.
        if (httpClientTimeout != null) c.setConnectionTimeout(httpClientTimeout);

        return c;
    }
}
