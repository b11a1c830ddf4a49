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
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for interacting with obvefen's services.
 */
public class FormsService extends MediaService {
  public static final String CHARSET = "UTF-8";
  public static final String DEFAULT_TENANT = "d";
  public static final String OBVEFEN_SERVICE_VERSION = "obvefen/" + FormsService.class.getPackage().getImplementationVersion();
  public static final String DEFAULT_CONTEXT_PATH = "/obvefen/";

  protected static MultiThreadedHttpConnectionManager HTTP_CONNECTION_MANAGER = new MultiThreadedHttpConnectionManager();
  public static final String LOGIN_URL = "web/login";

  public static final String LOGOUT_URL = "web/logout";

  /**
   * Property key for allowing self-signed certificates in the client.
   */
  public static final String ACCEPT_SELF_SIGNED_CERT_PROPPERTY = "obvefen.client.selfsigned-certificates";

  public static final String OBVEFEN_SCHEMA = "http://schemas.obvefen.com/fdata/2008";
  public static final String OBVEFEN_SCHEMA_ALIAS = "fd";
  public static final String OBVEFEN_KIND_SCHEME = "http://schemas.obvefen.com/fdata/2008#kind";
  public static final String SCHEME_KIND_FORM = "FORM";
  public static final String SCHEME_KIND_FLOW = "FLOW";

  public static final String OBVEFEN_STATE_SCHEME = "http://schemas.obvefen.com/fdata/2008#submissionstate";
  public static final String SCHEME_STATE_SAVED = "SAVED";
  public static final String SCHEMA_STATE_PENDING = "PENDING";
  public static final String SCHEMA_STATE_SUBMITTED = "SUBMITTED";

  public static final XmlNamespace OBVEFEN_SCHEMA_NS = new XmlNamespace(OBVEFEN_SCHEMA_ALIAS, OBVEFEN_SCHEMA);

  public static void main(String[] args) {
    System.out.println(getImplementationTitle());
  }

  class ObvefenAuthTokenFactory extends GoogleAuthTokenFactory {
    private static final String AUTH_TOKEN = "Basic {0}";

    public ObvefenAuthTokenFactory(String serviceName, String applicationName,
        String protocol, String domainName, AuthTokenFactory.TokenListener tokenListener) {
      super(serviceName, applicationName, protocol, domainName, tokenListener);
    }

    @Override
    public void setUserToken(final String token) {
      setAuthToken(new GoogleAuthTokenFactory.UserToken(token) {
        @Override
        public String getAuthorizationHeader(URL requestUrl, String requestMethod) {
          return MessageFormat.format(AUTH_TOKEN, token);
        }
      });
    }

    @Override
    public String getAuthToken(
        String user, String password, String captchaToken,
        String captchaAnswer, String serviceName, String applicationNamem,
        ClientLoginAccountType accountType)
        throws AuthenticationException {
      username = user;
      try {
        if (clientId != null)
          return Base64.encode((clientId + ":" + user + ':' + password).getBytes(CHARSET));
        else
          return Base64.encode((user + ':' + password).getBytes(CHARSET));
      } catch (UnsupportedEncodingException e) {
        throw new AuthenticationException("Could not generate authentication token: " + e.getMessage());
      }
    }
  };

  public static String getImplementationTitle() {
    return "Obvefen/formsAPI (" + System.getProperty("os.name") + "; "
        + System.getProperty("os.arch") + "; "
        + System.getProperty("os.version") + "; "
        + System.getProperty("user.language") + "; Java) "
        + (getImplementationVersion() != null ? getImplementationVersion() : "DEV") + "-r"
        + (getImplementationRevision() != null ? getImplementationRevision() : "DEV");
  }

  /** Returns the package version, or null if not specified. */
  public static String getImplementationVersion() {
    String version = FormsService.class.getPackage().getImplementationVersion();
    if (version == null || version.length() == 0) {
      return null;
    }
    return version;
  }

  public static String getImplementationRevision() {
    try {
      String className = '/' + FormsService.class.getName().replace('.', '/') + ".class";
      URL classUrl = FormsService.class.getResource(className);
      if (classUrl == null) return null;
      String classJar = classUrl.toString();
      if (!classJar.startsWith("jar:")) return null;
      URL mfUrl = new URL(classJar.replace(className, "/META-INF/MANIFEST.MF"));
      Manifest manifest = new Manifest(mfUrl.openStream());
      Attributes attrs = manifest.getMainAttributes();
      return attrs.getValue("Implementation-Revision");
    } catch (MalformedURLException e) {
      return null;  // no revision available
    } catch (IOException e) {
      return null;
    }
  }

  private static Integer httpClientTimout;

  public void setClientTimeout(Integer timeout) {
    if (timeout != null && timeout.intValue() < 0) timeout = 0;
    httpClientTimout = timeout;
  }

  static {
    HTTP_CONNECTION_MANAGER.getParams().setDefaultMaxConnectionsPerHost(100);
    HTTP_CONNECTION_MANAGER.getParams().setMaxTotalConnections(100);
    httpClientTimout = 30000;
  }

  /**
   * A client identifier
   */
  private String clientId = UUID.randomUUID().toString();

  /**
   * The obvefen instance base URL this client connects to.
   */
  private URL baseUrl;

  /**
   * The username of the current user.
   */
  private String username;

  /**
   * The client to use to make requests to the obvefen service.
   */
  private HttpClient client;

  /**
   * Set of properties for this service.
   */
  private Properties properties;

  /**
   * Creates a new obvefen service client
   * @param hostname The hostname of the obvefen instance to connect to.
   * @param port The port of the obvefen instance to connect to.
   * @throws MalformedURLException when an invalid hostname is provided and a
   * valid URL could not be generated.
   */
  public FormsService(String hostname, int port) throws MalformedURLException {
    this(hostname, port, null);
  }

  /**
   * Creates a new obvefen service client
   * @param hostname The hostname of the obvefen instance to connect to.
   * @param port The port of the obvefen instance to connect to.
   * @param props A set of properties to associate with this service instance.
   * @throws MalformedURLException when an invalid hostname is provided and a
   * valid URL could not be generated
   */
  public FormsService(String hostname, int port, Properties props) throws MalformedURLException {
    this(null, hostname, port, props);
  }

  public FormsService(String protocol, String hostname, int port, Properties props) throws MalformedURLException {
    this(new URL((protocol == null) ? "http" : protocol,hostname,port,DEFAULT_CONTEXT_PATH), props);
  }

  /**
   * Creates a new obvefen service client
   * @param baseUrl The obvefen instance URL to communicate with.
   * @param props A set of properties to associate with this service instance.
   * @throws MalformedURLException when an invalid hostname is provided and a
   * valid URL could not be generated
   */
  public FormsService(URL baseUrl, Properties props) throws MalformedURLException {
    super("obvefen", null, null, null);

    this.baseUrl = baseUrl;
    properties = (props != null) ? props : new Properties();

    client = getClient(this.baseUrl);
    setChunkedMediaUpload(-1);

    setAuthTokenFactory(new ObvefenAuthTokenFactory("obvefen", "forms",
        baseUrl.getProtocol(), baseUrl.getHost()+':'+baseUrl.getPort(), this));

    (new UserFeed()).declareExtensions(getExtensionProfile());
    (new UserEntry()).declareExtensions(getExtensionProfile());

    (new ApplicationFeed()).declareExtensions(getExtensionProfile());
    (new ApplicationEntry()).declareExtensions(getExtensionProfile());

    (new ThemeFeed()).declareExtensions(getExtensionProfile());
    (new ThemeEntry()).declareExtensions(getExtensionProfile());

    (new FormTypeFeed()).declareExtensions(getExtensionProfile());
    (new FormTypeEntry()).declareExtensions(getExtensionProfile());

    (new ControlTypeFeed()).declareExtensions(getExtensionProfile());
    (new ControlTypeEntry()).declareExtensions(getExtensionProfile());

    (new SchemaFeed()).declareExtensions(getExtensionProfile());
    (new SchemaEntry()).declareExtensions(getExtensionProfile());

    (new SubmissionFeed()).declareExtensions(getExtensionProfile());
    (new SubmissionEntry()).declareExtensions(getExtensionProfile());

    (new DocumentTypeFeed()).declareExtensions(getExtensionProfile());
    (new DocumentTypeEntry()).declareExtensions(getExtensionProfile());
  }

  /** Returns the obvefen instance URL the client connects to. */
  public URL getBaseUrl() {
    return baseUrl;
  }
  
  @Override
  public String getServiceVersion() {
    return getImplementationTitle();
  }
  
  public String getUsername() {
    if(username==null)
    	  return "";
    return username;
  }

  public void setUserName(String username) {
    this.username=username;
  }  
  
  public String getTenant() {
    String tenant = null;
    if (getUsername().contains("@")) {
      tenant = getUsername().split("@", 2)[1];
    }
    return ((tenant==null || tenant.length()==0)? DEFAULT_TENANT : tenant);
  }

  /** Returns the properties set to be associated with this service instance. */
  public Properties getProperties() {
    return properties;
  }

  protected HttpClient getHttpClient() { return client; }

  /**
   * Gets the media content with the specified media URL.
   * @param mediaUrl the media content URL to retrieve.
   * @return the media source, or null when mediaUrl is null.
   * @throws IOException
   */
  public MediaSource getMedia(String mediaUrl) throws IOException, ServiceException {
    if (mediaUrl == null) return null;
    MediaContent content = new MediaContent();
    content.setUri(mediaUrl);
    return getMedia(content);
  }

  /**
   * Set the credentials with which to manage the user's services.
   * @throws IllegalArgumentException when username is null.
   */
  public synchronized void login(String username, String password) throws ServiceException {
    if (username == null) throw new IllegalArgumentException("Invalid null username");
    setUserCredentials(username, password);
  }

  /**
   * <p>
   * Set the credentials with which to manage the user's services using loginAs identified by
   * loginAsUsername. The adminUsername and adminPassword are used to authenticate the loginAs
   * call.
   * </p>
   *
   * <p>
   * This method creates a Designer session (sets virtual = false)
   * with null support for roles, firstname, lastname, email &
   * custom params.
   * </p>
   *
   * <b>Note: Remember to logout() after using.</b>
   * @param loginAsUsername
   * @param adminUsername
   * @param adminPassword
   * @return An instance of AutoLoginUserInfo with:
   *    a) user's allocated maxUsers.
   *    b) apikey for this loginAsUsername & adminUsername relationship that can be used with auto_login.
   * @throws {@link ServiceException} when login fails.
   * @throws {@link IOException} when there are interal IO exceptions or getAutoLoginUserInfo
   * fails.
   * @throws IllegalArgumentException when loginAsUsername is null.
   */
  public synchronized AutoLoginUserInfo loginAs(String loginAsUsername, String adminUsername, String adminPassword)
      throws ServiceException, IOException {
    if (loginAsUsername == null) throw new IllegalArgumentException("Invalid null username");
    return loginAs(loginAsUsername, adminUsername, adminPassword, false, null, null, null, null, null);
  }

  /**
   * Set the credentials with which to manage the user's services using loginAs identified by
   * loginAsUsername. The adminUsername and adminPassword are used to authenticate the loginAs
   * call.
   * @param loginAsUsername
   * @param adminUsername
   * @param adminPassword
   * @param virtual true to create a Runtime virtual session, false to create a Designer session.
   * @param roles a list of roles for loginAsUsername.
   * @param firstname a string represening loginAsUsername's first name.
   * @param lastname a string represening loginAsUsername's last name.
   * @param email a string represening loginAsUsername's email address.
   * @param customParams a map of string keys and string values.
   * @return An instance of AutoLoginUserInfo with:
   *    a) user's allocated maxUsers.
   *    b) apikey for this loginAsUsername & adminUsername relationship that can be used with auto_login.
   * @throws {@link ServiceException} when login fails.
   * @throws {@link IOException} when there are interal IO exceptions or getAutoLoginUserInfo
   * fails.
   * @throws IllegalArgumentException when loginAsUsername is null.
   */
  public synchronized AutoLoginUserInfo loginAs(String loginAsUsername, String adminUsername, String adminPassword,
      boolean virtual, List<String> roles, String firstname, String lastname, String email,
      Map<String, String> customParams) throws ServiceException, IOException {
    if (loginAsUsername == null) throw new IllegalArgumentException("Invalid null username");

    alui = null; // clear old cached alui
    try {
      JSONObject jobj = new JSONObject();
      jobj.put("loginAsUsername",loginAsUsername);
      jobj.put("adminUsername",adminUsername);
      jobj.put("virtual", virtual);
      if (firstname != null) jobj.put("firstname",firstname);
      if (lastname != null) jobj.put("lastname",lastname);
      if (email != null) jobj.put("email",email);

      if (roles!=null && !roles.isEmpty()) {
        JSONArray jarr = new JSONArray();
        jobj.put("roles",jarr);
        for (String role:roles) jarr.put(role);
      }
      if (customParams != null) {
        for (String key: customParams.keySet()) jobj.put(key, customParams.get(key));
      }
      setUserCredentials(jobj.toString(), adminPassword);
      setUserName(adminUsername);
      return getAutoLoginUserInfo(getTenant());
    } catch (JSONException e) {
      // encapsulate in a service exception.
      throw new ServiceException(e);
    }
  }

  private AutoLoginUserInfo alui = null;

  public AutoLoginUserInfo getAutoLoginUserInfo(String tenantId) throws ServiceException, IOException {
    if (alui != null) return alui;

    try { // the default request factory is restored afterwards
    URL urlToHit = new URL(baseUrl,"web/tn/"+tenantId+"/api");
    GDataRequest request = getRequestFactory().getRequest(GDataRequest.RequestType.QUERY, urlToHit , ContentType.ANY);
    if (request instanceof GoogleGDataRequest) ((GoogleGDataRequest)request).setService(this);
    request.execute();
    alui = new AutoLoginUserInfo();
    alui.apiKey = request.getResponseHeader("apikey.autologin");
    alui.designer="true".equals(request.getResponseHeader("obvefen.designer"));
    alui.tenantId = request.getResponseHeader("obvefen.tenant");
    alui.securityManagerName = request.getResponseHeader("obvefen.security.manager");
    alui.edition = request.getResponseHeader("obvefen.edition");
    alui.version = request.getResponseHeader("obvefen.version");
    alui.revision = request.getResponseHeader("revision");
    try {
      alui.maxUsers=Integer.parseInt(request.getResponseHeader("obvefen.license.concurrent.users"));
    } catch (NumberFormatException e) {
      alui.maxUsers = 0;
    }
    try {
      alui.maxNamedUsers=Integer.parseInt(request.getResponseHeader("obvefen.license.max.users"));
    } catch (NumberFormatException e) {
      alui.maxNamedUsers = 0;
    }
    return alui;
    } finally {
      setRequestFactory(new GoogleGDataRequest.Factory());
    }
  }

  public synchronized void logout() throws ServiceException {
	alui = null; // clear old cached alui
	
    try { // the default request factory is restored afterwards
    URL logoutUrl = new URL(baseUrl,LOGOUT_URL);
    GDataRequest request = getRequestFactory().getRequest(GDataRequest.RequestType.INSERT, logoutUrl , ContentType.JSON);
    if (request instanceof GoogleGDataRequest) ((GoogleGDataRequest)request).setService(this);
    request.execute();
    } catch (IOException ex) {
      throw new ServiceException("Logout failed: ", ex);
    } finally {
      setRequestFactory(new GoogleGDataRequest.Factory());
    }
  }

  @Override
  public void addCookie(GoogleGDataRequest.GoogleCookie c){
    super.addCookie(c);
    getHttpClient().getState().addCookie(
        new Cookie(c.getDomain(), c.getName(), GoogleCookieHelper.getValue(c), c.getPath(), c.getExpires(), false));
  }

  public URL getFeedURL(Class<? extends BaseFeed> feedClass) {
    try {
      Method getFeedUrl = feedClass.getMethod("getFeedURL", URL.class);
      return (URL) getFeedUrl.invoke(null, new URL(baseUrl, "web/tn/" + getTenant() + "/"));
    } catch (NoSuchMethodException e) {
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
    return null;
  }


  public URL getEntryURL(Class<? extends BaseEntry> entryClass, String entryId) {
    if (entryId == null) throw new NullPointerException("entryId is null");
    try {
      Method getFeedUrl = entryClass.getMethod("getEntryURL", URL.class, String.class);
      return (URL) getFeedUrl.invoke(null, new URL(baseUrl, "web/tn/" + getTenant() + "/"), entryId);
    } catch (NoSuchMethodException e) {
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
    return null;
  }

  private HttpClient getClient(URL baseUrl) {
    HttpClient c = new HttpClient(HTTP_CONNECTION_MANAGER);
    if (
        "https".equals(baseUrl.getProtocol()) &&
        baseUrl != null &&
        getProperties() != null &&
        "true".equals(getProperties().get(ACCEPT_SELF_SIGNED_CERT_PROPPERTY))) {
      Protocol protocol = new Protocol("https", new EasySSLProtocolSocketFactory(), baseUrl.getPort());
      c.getHostConfiguration().setHost(baseUrl.getHost(), baseUrl.getPort(), protocol);
    }
    if (httpClientTimout != null) c.setConnectionTimeout(httpClientTimout);
    return c;
  }
}
