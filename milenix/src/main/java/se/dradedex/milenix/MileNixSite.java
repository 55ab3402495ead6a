package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;

import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.IO;

/**
 * Information from the MileNix web site, read from the PAD file.
 * <p>
 * This data is retrieved when the instance is first created, which may take a while.
 */
public class MileNixSite {
  private static MileNixSite theInstance;
  private static final String PAD_URL = "http://milenix.net/pad.xml";
  private String padContent;
  private String clientVersion;
  private static Properties properties;
  private Exception lastException;

  private static final int CONNECT_TIMEOUT = 5000;

  public boolean isAvailable() {
    return properties != null;
  }

  public Exception getLastException() {
    return lastException;
  }

  /**
   * Update the contents of this bean.
   */
  public void update() throws ElementException, java.io.IOException {
    String url = System.getProperty("padUrl", PAD_URL);
    java.net.URL padUrl;
    File padFile = new File(Config.getConfig().progDir, "/system/pad.xml");
    if (padFile.exists()) {
      padUrl = padFile.toURL();
      System.out.println("MileNixSite: Using PAD from " + padUrl);
    } else {
      padUrl = new java.net.URL(url + "?java.version=" +
                                IO.urlEncode(System.getProperty("java.version")) +
                                "&milenix.version=" + IO.urlEncode(AlbumBean.getInternalVersion()) +
                                "&os.name=" + IO.urlEncode(System.getProperty("os.name")));
    }
    URLConnection urlConnection = padUrl.openConnection();
    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
    urlConnection.setReadTimeout(CONNECT_TIMEOUT);
    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
    padContent = IO.readAll(in);
    Element e = Elements.getElementByName("Program_Version", padContent, false);
    if (e == null) {
      throw new IOException(Msg.get("ui.cannotFindVersionInformationError") + " " + padUrl);
    }
    clientVersion = e.getContent();
    e = Elements.getElementByName("MilenixExtension_Data", padContent, false);
    if (e == null) {
      properties = new Properties();
    } else {
      properties = AttributeTokenizer.getProperties(e.getContent());
    }
  }

  /**
   * Get the content of the Program_Version tag in the remote PAD.
   */
  public String getClientVersion() {
    return clientVersion;
  }

  /**
   * The URL to use when a skin is selected in the skin selection drop
   * down in the skin properties dialog.
   */
  public String getSkinInfoUrl() {
    return getProperty("skinInfoUrl");
  }

  /**
   * The URL to use to like a skin from an installed skin.
   */
  public String getSkinLikesUrl() {
    return getProperty("skinLikesUrl", "http://milenix.net/integration/like-skin");
  }


  /**
   * The URL used when an unauthenticated user wants to activate the project.
   */
  public String getMyMileNixActivationUrl() {
    return getProperty("myMileNixActivationUrl");
  }


  /**
   * Alternative activation URL.
   */
  public String getMyMileNixAltActivationUrl() {
    return getProperty("myMileNixAltActivationUrl");
  }


  /**
   * The URL used to update status of a linked project.
   */
  public String getMyMileNixInfoUrl() {
    return getProperty("myMileNixInfoUrl");
  }

  /**
   * The URL used to get the users quota info.
   */
  public String getMyMileNixQuotaUrl() {
    return getProperty("myMileNixQuotaUrl");
  }

  /**
   * The URL used for album protection, made of the given host and the site path from the PAD.
   */
  public String getMyMileNixPasswordProtectUrl(String hostName) {
    String path = getProperty("myMileNixPasswordProtectPath");
    if (path == null) {
      return null;
    } else {
      return IO.combinePaths("http://" + hostName, path);
    }
  }

  /**
   * The upgrade URL for myMileNix.
   */
  public String getMyMileNixUpgradeUrl() {
    return getProperty("myMileNixUpgradeUrl", getMyMileNixInfoUrl());
  }

  /**
   * The license URL, defaulting to the myMileNix upgrade URL.
   */
  public String getMileNixLicenseUrl() {
    return getProperty("mileNixLicenseUrl", getMyMileNixUpgradeUrl());
  }

  /**
   * The file cluster size used for quota calculations. Defaults to 8192.
   */
  public int getMyMileNixFileClusterSize() {
    return Integer.parseInt(getProperty("myMileNixFileClusterSize", "8192"));
  }

  /**
   * The URL to use when adding an album at milenix.net.
   */
  public String getAddAlbumUrl() {
    return getProperty("addAlbumUrl");
  }


  /**
   * The URL to use when updating an album at milenix.net.
   */
  public String getUpdateAlbumUrl() {
    return getProperty("updateAlbumUrl");
  }

  /**
   * The URL to get information about adding albums.
   */
  public String getAddAlbumInfoUrl() {
    return getProperty("addAlbumInfoUrl");
  }

  /**
   * The main page of the community.
   */
  public String getCommunityUrl() {
    return getProperty("communityUrl");
  }

  /**
   * The URL to support pages.
   */
  public String getSupportingUrl() {
    return getProperty("supportingUrl", "http://milenix.net/support");
  }

  /**
   * The URL to the help pages.
   */
  public String getHelpUrl() {
    return getProperty("helpUrl", "http://milenix.net/help");
  }

  /**
   * The URL for a about us page. 
   */
  public String getAboutUsUrl() {
    return getProperty("aboutUsUrl", "http://milenix.net/about");
  }

  /**
   * A URL to the upgrade page on the web.
   *
   * If the license is valid and the license manager has a UIC, it is added as a query parameter.
   */
  public String getUpgradeUrl() {
    String upgradeUrl = getProperty("upgradeUrl", "http://milenix.net/software/download");
    LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
    if (mgr.isLicenseValid() && ((LicenseManagerImpl) mgr).getUIC() != null) {
      upgradeUrl += "?uic=" + ((LicenseManagerImpl) mgr).getUIC();
    }
    return upgradeUrl;
  }

  /**
   * The URL base for a skin on the community web site.
   */
  public String getSkinUrl(String skin) {
    return IO.combinePaths(getProperty("skinUrl", "http://milenix.net/skins/skin/"), IO.urlEncode(skin));
  }

  /**
   * The download URL for a skin on the community web site.
   */
  public String getSkinDownloadUrl(String skin) {
    return getSkinUrl(skin) + "/get";
  }

  /**
   * The main URL to widgets listing.
   */
  public String getWidgetsUrl() {
    return getProperty("widgetsUrl", "http://milenix.net/widgets");
  }

  /**
   * The main API URL to widgets stuff.
   */
  public String getWidgetsAPIUrl() {
    return getProperty("widgetsAPIUrl", "http://milenix.net/integration/widgets");
  }

  /**
   * The generator page, i.e., the web page that presents mileNix. For languages other than English
   * the language code is appended to the path.
   */
  public static String getGeneratorUrl() {
    String url = getProperty("generatorUrl", "http://milenix.net");
    String lang = Config.getConfig().getInterpretedLanguage();
    if ("en".equals(lang)) {
      return url;
    } else {
      return url + "/" + lang;
    }
  }

  /**
   * The URL to the site home page.
   */
  public String getHomeUrl() {
    return getProperty("homeUrl", "http://milenix.net");
  }

  /**
   * The default widgets, empty if not set.
   */
  public String getDefaultWidgets() {
    return getProperty("defaultWidgets", "");
  }

  /**
   * The URL to the signup page.
   */
  public String getSignupUrl() {
    return getProperty("signupUrl", "http://milenix.net/signup");
  }

  /**
   * The URL used to verify a CID.
   */
  public String getVerifyCidUrl() {
    return getProperty("verifyCidUrl", "http://milenix.net/integration/verify-cid");
  }

  /**
   * The URL to protected paths API.
   */
  public String getProtectedPathsUrl() {
    return getProperty("protectedPathsUrl");
  }

  /**
   * The URL for "Forgot password?".
   */
  public String getForgotPasswordUrl() {
    return getProperty("forgotPasswordUrl", "http://milenix.net/forgot-password");
  }

  /**
   * The URL for "Why Sign In?".
   */
  public String getWhySignInUrl() {
    return getProperty("whySignInUrl", "http://milenix.net/signup");
  }

  /**
   * The URL for the landing page when publishing.
   */
  public String getPublishLandingUrl() {
    return getProperty("publishLandingUrl", "http://milenix.net/published/album");
  }

  /**
   * The URL for the published external album page.
   */
  public String getPublishedExternalAlbumUrl() {
    return getProperty("publishedExternalAlbumUrl");
  }

  /**
   * The URL from which to get uploader code.
   */
  public String getUploaderCodeUrl() {
    return getProperty("uploaderCodeUrl");
  }

  /**
   * The URL from which to get the code to run on start.
   */
  public String getOnStartCodeUrl() {
    return getProperty("onStartCodeUrl");
  }

  /**
   * The class name used to run code on start.
   */
  public String getOnStartCodeClassName() {
    return getProperty("onStartCodeClassName");
  }


  /**
   * The base URL of the integration API; the service name is appended, e.g. "inbox-list".
   */
  public String getIntegrationUrl() {
    return getProperty("integrationUrl", "http://milenix.net/integration/");
  }

  /**
   * The URL listing the sign-in services (OAuth) with their icons.
   */
  public String getOAuthServicesUrl() {
    return getProperty("oAuthServicesUrl", "http://milenix.net/integration/oauth-services");
  }

  /**
   * The API URL for signing up a new user.
   */
  public String getSignUpAPIUrl() {
    return getProperty("signUpAPIUrl", "http://milenix.net/integration/signup");
  }

  /**
   * The URL to the terms of use.
   */
  public String getTermsURL() {
    return getProperty("termsUrl", "http://milenix.net/terms");
  }

  /**
   * The base URL for downloading helper programs; os, architecture and file name are appended.
   */
  public String getBinariesUrl() {
    return getProperty("binariesUrl", "http://downloads.example/binaries");
  }

  /**
   * The base URL for downloading spelling dictionaries.
   */
  public String getDictionariesUrl() {
    return getProperty("dictionariesUrl", "http://milenix.net/dictionaries");
  }

  /**
   * The URL to recently shared albums.
   */
  public String getRecentAlbumsUrl() {
    return getProperty("recentAlbumsUrl", "http://milenix.net/albums/recent");
  }

  /**
   * The URL for reporting skin problems, for skins that name no support page.
   */
  public String getSkinBugReportUrl() {
    return getProperty("skinBugReportUrl", "http://milenix.net/forum/skins");
  }

  /**
   * The URL to the skins listing.
   */
  public String getSkinsUrl() {
    return getProperty("skinsUrl", "http://milenix.net/skins");
  }

  /**
   * The URL of the place name service.
   */
  public String getPlacesUrl() {
    return getProperty("placesUrl", "http://places.example/integration/findNearbyPlace");
  }

  /**
   * The URL of a page telling this machine's external IP address.
   */
  public String getCheckIpUrl() {
    return getProperty("checkIpUrl", "http://checkip.dyndns.org");
  }

  /**
   * The URL of the proxy used to test that a shared album can be reached from outside;
   * the URL to test is appended as the "url" parameter.
   */
  public String getAccessTestProxyUrl() {
    return getProperty("accessTestProxyUrl", "http://proxy.example/servlet/ProxyServlet");
  }

  /**
   * The promotion text, URL-decoded. Empty if not set.
   */
  public static String getPromotion() {
    String p = getProperty("promotion", "");
    try {
      return p != null ? URLDecoder.decode(p, "UTF-8") : null;
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static String getProperty(String property, String defaultValue) {
    if (properties == null) {
      return defaultValue;
    }
    String value = properties.getProperty(property);
    return ((value != null) ? value : defaultValue);
  }

  private String getProperty(String property) {
    if (properties == null) {
      return null;
    }
    return properties.getProperty(property);
  }

  private Properties getProperties() {
    return properties;
  }

  private MileNixSite() {
    try {
      update();
    } catch (Exception ex) {
      lastException = ex;
    }
  }

  private MileNixSite(boolean isTrue) throws ElementException, java.io.IOException {
    update();
  }

  /**
   * Get the instance. If the program did not succeed to retrieve data from the PAD the instance will still
   * be valid but the return values might be faulty.
   */
  public static MileNixSite getInstance() {
    if (theInstance == null) {
      theInstance = new MileNixSite();
    }
    return theInstance;
  }


  /**
   * Get the instance. If the program did not succeed to retrieve data from the PAD an exception will be
   * thrown.
   */
  public static MileNixSite getTrueInstance() throws ElementException, java.io.IOException {
    if (theInstance == null || properties == null) {
      theInstance = new MileNixSite(true);
    }
    return theInstance;
  }

}
