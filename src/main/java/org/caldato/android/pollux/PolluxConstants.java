/*
 * Gathers the app's shared string keys, default numbers, status codes, regular expressions and URL
 * pieces as compile-time constants, with no methods and no state. Every value is a constant
 * expression, so the compiler copies it into each class that reads it; a change here takes effect
 * only after those classes are rebuilt. Several sections reuse one string value under different
 * names, such as "type", "image", "urls", "status" and "updateInterval". Those constants compare
 * equal, so at runtime nothing tells which section a given value came from.
 */
package org.caldato.android.pollux;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below change nothing. A class that implements this interface can use the constants
 * without the PolluxConstants prefix.
 */
public interface PolluxConstants
{
    // general
    public static final String THREADNAME_CHECK = "Check";
    /**
     * The three thread names differ from each other, so a thread can be identified by its name
     * alone.
     */
    public static final String THREADNAME_DOWNLOAD = "Download";
    public static final String THREADNAME_ADDITIONAL = "Additional";

    public static final String CACHEDIR = "cache";

    // general URLs
    public static final String POLLUXURLS = "https://provider.example/;" +
                                            "https://mirror.example/service/";
   /**
    * Each hex-digit constant is one string built by compile-time concatenation, so the line breaks
    * and plus signs leave no trace in the value. Every digit has to stay in place: changing,
    * dropping or adding a single digit produces a different value.
    */
   public static final String POLLUXURLS_CERT_POLLUX_ZERO = "3082038d30820275a" +
           "00302010202043cbfe2b6300d06092a864886f70d01010b05003042310b30090603" +
           "550406130248553111300f060355040713084275646170657374310f300d0603550" +
           "40a1306506f6c6c7578310f300d060355040313064d6173746572301e170d313230" +
           "3430383035333432325a170d3232303430363035333432325a3042310b300906035" +
           "50406130248553111300f060355040713084275646170657374310f300d0603550" +
           "40a1306506f6c6c7578310f300d060355040313064d617374657230820122300d06" +
           "092a864886f70d01010105000382010f003082010a0282010100a4160028fa31007" +
           "2a65f52a9967c20dd6afa19ef2687efc8fdf238d8cad5b49ac00632bfa5f386ccab" +
           "ff2c4ef19f6dc6d67ba9df77b23eacf7d6a96a127e5ba7004742a7ae71e7cdfe9a7" +
           "16920f33c9cb6cbe239154db364749336d7c7e53567971596cb29704a51eaeb3a4" +
           "593f72852a612cf73065716a34b11fd9e51957bd2956fd9db7a10e6b3d700d35f69" +
           "79bf4f2e0dba38be3776529d8f8413e0d21b4549a92851ffcb716ca8596e01ffc86" +
           "55f7052a161d550354de4162267dfc2a343fe8339b9b3e781930b7f5e2bb0120750" +
           "43da843e64cee717b16372aa6c86e079b1b61e13254f989585bd590a9a3c5818767" +
           "d0fc16fefd1c7bf0f2f16e8891bbd0203010001a3818a30818730" +
           "1d0603551d0e041604145db0c76e123d3248c6ded67a2b7b861a82ac87c230660" +
           "603551d11045f305d8704c0a8014087044d6f5f2482167" +
           "06f6c6c75782e64796e646e732d776f726b2e636f6d820763" +
           "656c736975738216646f776e6c6f61642e68756e676966756e67692" +
           "e687582" + "16646f776e6c6f61642e66756e676974726f6e2e63" +
           "6f6d300d06092a864886f70d01010b0500038201010094be98f2e06" +
           "d80f84f7344a7e9b12209808169df6bdda5fca0facbc50edd2044" +
           "9c5da904bfb0b708dbd0ab28642ff7d7b6b4de36a006233652502" +
           "cc254b671c890e92bbefcee90f4900e26b57ce6a30a43255429d9" +
           "7918ce7dc292de0dea966e3672e5c199e67a36c1782a20f53771" +
           "655c96f247e50ef0e125cb9be32608b09a72acdf9f8b81b2405c" +
           "f26abc2ab933978b4cea7aaf66afbab6eb1f5c01abb1144c3618" +
           "8adf1cafd2ad0e7b4533f3b45f8ba1176157db42237c88506c1f" +
           "1774d9f3b1faf76ad01fbd5d3a83b610a1d16af113df041ab4bd" +
           "e32c758381a6ec0afe4ff48a33622cee0f3ae2a3dc013556da259" +
           "4fee5dcfb88e24a3f554489234f7c";
    /**
     * Built the same way as the constant above, though some lines here join several short
     * literals. All the pieces still concatenate into one unbroken run of hex digits.
     */
    public static final String POLLUXURLS_CERT_APPTENT001 = "308203563082023" +
           "ea00302010202047fdb7443300d06092a864886f70d01010b0500304231" +
           "0b30090603550406130248553111300f060355040713084275646170657" +
           "3743" + "10f300d060355040a1306506f6c6c7578310f300d060" +
           "355040313064d617374657230" + "1e170d31323130323430303433" +
           "32365a170d3232313032323030343332365a3042310b30090603550406" +
           "130248553111300f060355040713084275646170657374310f300d0603" +
           "55040a1306506f6c6c7578310f300d060355040313064d6173746572308" +
           "20122300d06092a864886f70d01010105000382010f00308201" +
           "0a028201010082f6f066a8d3cb806519fba7dd8e219f5af85327" +
           "7ad1374c8475db65bd9bbed43310e3e57e7397f12442d7a057d6" +
           "f986adbc4afeb49879442462c6cf2f32df6ce933043160768e9d" +
           "3defc03558806e11ee041091c7b51b428021c80c64ebb8b70eec" +
           "4012189d4c25e7cbca240cb81ace67add47d63afefb6fd1381a6a" +
           "9e504fe0d140494041a2c95772facab0b8160a883388798ba86e1" +
           "c4560f9918786840c7c9d53f9c6e97584b0e87aba65f21dbc5e5c" +
           "8253a7c6f185d5c4b598116a72e42f0ac3f4fd07e45c142d9d6f6" +
           "901e24db67ac6c87b2a0c044c22dd21ad9f743572f62820c1cba" +
           "aa904cc89f77ec99d68fedf2221e0ea360bd75982d8c96d54025" +
        "0203010001a3543052301d0603551d0e0416041" +
           "4d459ed756ca709b3a352904730a0e6eea7ba" +
           "5b0930310603551d11042a30288704c0a8380" +
           "187044d6f5f24820763656c73697573821161" +
           "707030312e61707074656e742e6e6574300d06" +
           "092a864886f70d01010b050003820101007a676" +
           "f2ecec2b4301ee63196dfb2fb4434b3fe693c3" +
           "71937dfaa69c7d8c9fabe58be2d7dc6bb004e4e" +
           "326b144599dc8a9d0df11d21a818fa799bafedaf" +
           "f565d6c583d0827dd4ddc8e78dacb4839ad4cb0" +
           "d011a8e00a681828d7ba0f001cf2f52a952e0dd" +
           "5a45869f024c92ede05b9d4a5b61eb3489375d5" +
           "d1dac668eb773fccd3425acc9f8e61d9af072b5" +
           "494829b6ccdc887f803adb9c9927e04d6e1390d5" +
           "7dbba3112ef59f1994c950f6c58527f6b6341c6e" +
           "75b86c1be9aca9922216646a161faef86b1adeb9" +
           "94e65204c5c10fe2c13dbdf4678bffd069afaa2e" +
           "cbe7f8403045f0d927f2001f335366a1819df73" +
           "59829d180aad82b4cebff2e0960f05879a4";

    /**
     * P_URLS holds the same text as IP_URLS, and P_UPDATEINTERVAL the same as PREF_UPDATEINTERVAL.
     * Within any one map, a lookup under either name reaches the same entry.
     */
    public static final String P_URLS = "urls";
    public static final String P_ADMOBID = "admob";
    public static final String P_ANALYTICSID = "analytics";
    public static final String P_HEAPSIZE = "heapSize";
    public static final String P_UPDATEINTERVAL = "updateInterval";
    public static final String P_CERTIFICATES = "trustedCertificates";
    public static final String P_CIPHERKEYS = "cipherKeys";
    public static final String P_DUMPCONFIG = "dumpConfig";
    public static final String P_LOCALE = "locale";
    public static final String P_PURCHASABLE = "purchasable";
    public static final String P_ENABLEDLANGUAGES = "enabledLanguages";
    public static final String P_SEARCHNEGATIVE = "searchNegative";
    public static final String P_SEARCHINSTANT = "searchInstant";
    public static final String P_SEASONSEARCH = "seasonSearch";
    public static final String P_FUZZYSEARCH = "fuzzySearch";
    public static final String P_STARTLOGO = "startLogo";
    public static final String P_SKIPSPLASH = "skipSplash";
    public static final String P_DEFAULTSTARTMODE = "defaultStartMode";
    public static final String P_DEFAULTEXITMODE = "defaultExitMode";
    public static final String P_STARTMODE = "startMode";
    public static final String P_REMOTEUPDATE = "remoteUpdate";
    public static final String P_DEBUG = "debug";
    public static final String P_DEBUGLOG = "debugLog";
    public static final String P_PRODUCT = "product";
    public static final String P_CAMPAIGN = "campaign";
    public static final String P_ACTIVITYSTART = "activityStart";
    public static final String P_ACTIVITYBROWSE = "activityBrowse";
    public static final String P_ACTIVITYSEARCH = "activitySearch";
    public static final String P_ACTIVITYGUIDE = "activityGuide";
    public static final String P_ACTIVITYSETTINGS = "activitySettings";
    public static final String P_ACTIVITYDETAILS = "activityDetails";
    public static final String P_ACTIVITYABOUT = "activityAbout";
    public static final String P_ACTIVITYBUY = "activityBuy";
    /**
     * P_ICON_ROWSIZE holds "iconRowSize" while CONF_ICONROWSIZE holds "iconRowsize". String keys
     * compare case-sensitively, so these are two different keys. P_ICON_DEFAULTDIV and
     * CONF_DEFAULTDIV, by contrast, share "defaultDiv".
     */
    public static final String P_ICON_SIZE = "iconSize";
    public static final String P_ICON_ROWSIZE = "iconRowSize";
    public static final String P_ICON_DEFAULTDIV = "defaultDiv";
    public static final String P_MINIMUMDBVERSION = "minimumDbVersion";
    public static final String P_SCALE_BASEDIAMETER = "scaleBaseDiamater";
    public static final String P_SCALE_CONSTANT = "scaleConstant";
    public static final String P_SCALE_DIAMETERCOMPENSATOR = "scaleDiamaterCompensator";

    /**
     * These int values pair by name with the P_ icon and scale keys above, for example
     * STANDARD_ICON_SIZE with P_ICON_SIZE. They are plain numbers with no unit attached in this
     * code.
     */
    public static final int STANDARD_ICON_SIZE = 200;
    public static final int STANDARD_ICON_ROWSIZE = 16;
    public static final int STANDARD_ICON_DEFAULTDIV = 8;
    public static final int STANDARD_SCALE_BASEDIAMETER = 400;
    public static final int STANDARD_SCALE_CONSTANT = 125;
    public static final int STANDARD_SCALE_DIAMETERCOMPENSATOR = 200;

    // preferences
    public static final String PREFERENCES = "_preferences";
    /**
     * PREFERENCES, just above, begins with an underscore. That matches the suffix Android appends
     * to a package name to form the file name of its default shared preferences.
     */
    public static final String PREFT_CHECKSUM = "tempChecksum";
    public static final String PREFT_UPDATESTREAM = "updateStream";
    public static final String PREFT_UPDATEVERSION = "updateVersion";
    public static final String PREFT_UPDATEDBNAME = "updateDbName";
    public static final String PREFT_UPDATESIZE = "updateSize";
    public static final String PREF_LASTCHECK = "lastDownloadcheck";
    public static final String PREF_LASTADDITIONALCHECK = "lastAdditionalcheck";
    public static final String PREF_LASTSTARTEDVERSION = "lastStartedVersionCode";
    public static final String PREF_LASTVIEW = "lastView";
    public static final String PREF_ACTIVEVIEW = "activeView";
    public static final String PREF_SHOWROOM = "showroom";
    public static final String PREF_EXITMODE = "exitMode";
    /**
     * The three values after PREF_EXITMODE are compared as text, so a stored value other than
     * exit, hide or ask matches none of them.
     */
    public static final String PREF_EXITMODE_EXIT = "exit";
    public static final String PREF_EXITMODE_HIDE = "hide";
    public static final String PREF_EXITMODE_ASK = "ask";
    /**
     * PREF_STARTMODE and P_STARTMODE both hold "startMode". PREF_STARTMODE_SEARCH holds "search",
     * the same text as A_SEARCH and CONF_SEARCH.
     */
    public static final String PREF_STARTMODE = "startMode";
    public static final String PREF_STARTMODE_SEARCH = "search";
    public static final String PREF_STARTMODE_BROWSE = "browse";
    public static final String PREF_STARTMODE_LAST = "last";
    public static final String PREF_BROWSESEARCHMODE = "browseSearchMode";
    public static final String PREF_TABLETHALF = "tabletHalf";
    public static final String PREF_TABLETFULL = "tabletFull";
    public static final String PREF_SCALE = "scale";
    public static final String PREF_MULTIDATABASE = "multiDatabase";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_UPDATEINTERVAL = "updateInterval";
    public static final String PREF_SEARCHNEGATIVE = "searchNegative";
    public static final String PREF_SEARCHINSTANT = "searchInstant";
    public static final String PREF_SEARCHSEASON = "searchSeason";
    public static final String PREF_FAKEDEVICEID = "fakeDeviceId";
    public static final String PREF_BIGGERLINKS = "biggerLinks";

    public static final String PREF_CACHEFILE = "cachedFileFor";
    public static final String PREF_CAMPAIGN = "campaignFor";
    public static final String PREF_LOCATIONS = "locationsFor";

    // intent parameters
    public static final String IP_VERSION = "version";
    /**
     * Several extra keys share text with constants in other sections: IP_STATUS equals A_STATUS,
     * IP_OFFERS equals A_OFFERS, IP_ID equals CONF_ID, and IP_NAME equals CONF_NAME.
     */
    public static final String IP_ISTABLET = "isTablet";
    public static final String IP_CHECKSUM = "checksum";
    public static final String IP_GETUPDATE = "getUpdate";
    public static final String IP_UPDATE = "update";
    public static final String IP_DBNAME = "dbName";
    public static final String IP_SIZE = "size";
    public static final String IP_STREAM = "stream";
    public static final String IP_KEY = "key";
    public static final String IP_ACTION = "action";
    public static final String IP_PROGRESS = "progress";
    public static final String IP_ID = "id";
    public static final String IP_URLS = "urls";
    public static final String IP_DEVICE = "device";
    public static final String IP_CRITERIA = "criteria";
    public static final String IP_MEDIAINDEX = "mediaindex";
    public static final String IP_CONTENT = "content";
    public static final String IP_RESULT = "result";
    public static final String IP_RESULTVISIBLE = "resultVisible";
    public static final String IP_LASTRESULT = "lastResult";
    public static final String IP_STATUS = "status";
    public static final String IP_UNIQUEIDINDEX = "uniqueIdIndex";
    public static final String IP_UPDATEREADY = "updateReady";
    public static final String IP_LASTINTENTSTAMP = "lastIntentStamp";
    public static final String IP_LASTSEARCH = "lastSearch";
    public static final String IP_NAME = "name";
    public static final String IP_TABSAVE = "tabSave";
    public static final String IP_TABINDEX = "tabIndex";
    public static final String IP_OFFERS = "offers";
    public static final String IP_FETCHBITMAP = "fetchBitmap";
    public static final String IP_IMMEDIATEFETCH = "immediateFetch";
    public static final String IP_ORDER = "order";
    public static final String IP_COLOREDICONS = "coloredIcons";
    public static final String IP_TOKEN = "token";

    public static final String IP_CRITERIA_FULL = "full";

    // intent action
    public static final String A_SETUP = "setup";
    public static final String A_FETCH = "fetch";
    public static final String A_FETCHBINARY = "fetchBinary";
    public static final String A_FETCHDETAIL = "fetchDetail";
    public static final String A_SEARCH = "search";
    public static final String A_SEARCHPREDICTIVE = "searchPredictive";
    public static final String A_DOWNLOAD = "download";
    public static final String A_STATUS = "status";
    public static final String A_STOP = "stop";
    public static final String A_OFFERS = "offers";
    /**
     * IOE_STOP holds "stopreceived", which starts with A_STOP's "stop". A startsWith test for
     * A_STOP therefore also matches IOE_STOP, while equals tells the two apart.
     */
    public static final String IOE_STOP = "stopreceived";

    // configuration constants
    public static final String CONF_VERSION = "ver";
    public static final String CONF_SID = "sid";
    public static final String CONF_LOCATION = "location";
    public static final String CONF_LOCATION_LOCAL = "local";
    public static final String CONF_LOCATION_REMOTE = "remote";
    public static final String CONF_FREE = "free";
    public static final String CONF_COLOR = "color";

    public static final String CONF_CAMPAIGN = "campaign";
    public static final String CONF_SEARCH = "search";
    public static final String CONF_DETAIL = "detail";
    public static final String CONF_BROWSE = "browse";
    public static final String CONF_DETAILPOPUP = "detailPopup";
    public static final String CONF_GUIDE = "guide";
    public static final String CONF_GUIDE_ANDROID = "android";
    public static final String CONF_GUIDE_OVERALL = "overall";

    public static final String CONF_HIDEICON = "hideIcon";
    public static final String CONF_NOSORT = "noSort";
    public static final String CONF_ONLYLANG = "onlyLang";

    public static final String CONF_DENSITYRANGE = "res";

    /**
     * CONF_ADTYPE, CONF_ELEMENTTYPE and CONF_PROPERTYTYPE all hold "type". The same field name
     * therefore carries the ad type, the element type or the property type, depending on which
     * object it is read from.
     */
    public static final String CONF_ADTYPE = "type";
    public static final String CONF_ADTYPE_BANNER = "banner";
    public static final String CONF_ADTYPE_SPLASH = "splash";
    public static final String CONF_FIRSTBANNER = "firstBanner";
    public static final String CONF_REPEATBANNER = "repeatBanner";
    public static final String CONF_BANNERONEMPTY = "bannerOnEmpty";
    public static final String CONF_FIELD = "field";
    public static final String CONF_REPEAT = "repeat";
    public static final String CONF_SPLASHTIMEOUT = "splashTimeout";
    public static final String CONF_TRACKCLICK = "trackClick";
    public static final String CONF_TRACKSHOW = "trackShow";
    public static final String CONF_ORIENTATION = "orientation";
    public static final String CONF_ORIENTATION_LANDSCAPE = "landscape";
    public static final String CONF_ORIENTATION_PORTRAIT = "portrait";
    
    public static final String CONF_ROW = "row";
    public static final String CONF_DEFAULT = "default";
    public static final String CONF_MULTIPLE = "multiple";
    public static final String CONF_EMPTY = "empty";
    public static final String CONF_DEFAULTDIV = "defaultDiv";
    public static final String CONF_ICONROWSIZE = "iconRowsize";
    public static final String CONF_ICONSIZE = "iconSize";
    public static final String CONF_LOCALISATION = "localisation";
    public static final String CONF_ID = "id";
    public static final String CONF_NAME = "name";
    public static final String CONF_MODE = "mode";
    public static final String CONF_ORDER = "order";
    public static final String CONF_SIZE = "size";
    public static final String CONF_REPLACEMENTS = "replacements";
    public static final String CONF_ELEMENT = "element";
    public static final String CONF_ELEMENTTYPE = "type";
    public static final String CONF_ELEMENTTYPE_IMAGE = "image";
    public static final String CONF_ELEMENTTYPE_LIST = "list";
    public static final String CONF_ELEMENTTYPE_OVERLAY = "overlay";
    /**
     * CONF_OVERLAYPOSTFIXID starts with a capital letter, so appending it to
     * CONF_ELEMENTTYPE_OVERLAY gives "overlay" + "Id" = "overlayId".
     */
    public static final String CONF_OVERLAYPOSTFIXID = "Id";
    public static final String CONF_DISTANCE = "distance";
    public static final String CONF_TITLE = "title";
    public static final String CONF_ONCLICK = "onClick";
    public static final String CONF_STRING = "string";
    public static final String CONF_TEXT = "text";
    /**
     * CONF_THUMBNAIL holds "image", the same text as CONF_ELEMENTTYPE_IMAGE and REPLACEMENT_IMAGE.
     */
    public static final String CONF_THUMBNAIL = "image";
    public static final String CONF_KEY = "key";
    public static final String CONF_ACTIONVIEW = "actionView";
    public static final String CONF_PICID= "picId";
    public static final String CONF_COPYRIGHT = "copyright";
    public static final String CONF_VALUE = "value";
    public static final String CONF_PROPERTY = "property";
    public static final String CONF_PROPERTYELEMENT = "propertyElement";
    public static final String CONF_PROPERTYTYPE = "type";
    
    public static final String CONF_PROPERTYTYPE_LOOKUP = "lookup";
    public static final String CONF_PROPERTYTYPE_CHECK = "check";
    public static final String CONF_PROPERTYTYPE_CHAPTER = "chapter";
    public static final String CONF_PROPERTYTYPE_SEASON = "season";
    public static final String CONF_PROPERTYTYPE_SCALE = "scale";
    public static final String CONF_HTML = "html";
    public static final String CONF_MEDIACOUNT = "pc";
    public static final String CONF_MEDIAINFO = "mediaInfo";

    // replacement constants
    public static final String REPLACEMENTS_NAME = "name";
    public static final String REPLACEMENT_CONDITION = "condition";
    public static final String REPLACEMENT_PATTERN = "pattern";
    public static final String REPLACEMENT_LINK = "link";
    /**
     * REPLACEMENT_LINK_DEFAULT uses the same "$n#" form as the URL templates below, but it refers
     * only to the first group.
     */
    public static final String REPLACEMENT_LINK_DEFAULT = "$1#";
    public static final String REPLACEMENT_URL = "url";
    public static final String REPLACEMENT_CHECKLABEL = "checkLabel";
    public static final String REPLACEMENT_PROPERTY = "property";
    public static final String REPLACEMENT_SEPARATOR = "separator";
    public static final String REPLACEMENT_SIZE = "size";
    public static final String REPLACEMENT_EMPTYIMAGE = "empty";
    public static final String REPLACEMENT_IMAGE = "image";
    
    public static final String REPLACEMENTS_IMAGELINK = "imageLink";
    /**
     * Each Java double backslash becomes one backslash at runtime, so the regex reads
     * \{([^\}]+)\|i([0-9]+)\}. Group 1 takes any characters except a closing brace, and a literal
     * "i" must follow the bar. For example, "{Photo|i12}" gives group 1 "Photo" and group 2 "12";
     * the "i" stays outside both groups.
     */
    public static final String REPLACEMENTS_IMAGELINK_PATTERN = "\\{([^\\}]+)\\|i([0-9]+)\\}";
    /**
     * "$2" has the form of a Java regex group reference, pointing at the second group of the
     * pattern above. The template also contains "id" and "pc", the same text as CONF_ID and
     * CONF_MEDIACOUNT.
     */
    public static final String REPLACEMENTS_IMAGELINK_URL = "imageUri%id@:#pc@/$2#";
    
    public static final String REPLACEMENTS_DETAILLINK = "detailLink";
    /**
     * "{Text|123}" matches, giving group 1 "Text" and group 2 "123". "{Photo|i12}" does not match,
     * because a digit must come directly after the bar. A map form such as "{Home|l47}" fails for
     * the same reason, so none of the three link patterns matches the same braces as another.
     */
    public static final String REPLACEMENTS_DETAILLINK_PATTERN = "\\{([^\\}]+)\\|([0-9]+)\\}";
    public static final String REPLACEMENTS_DETAILLINK_URL = "detailUri%$2#";
    
    public static final String REPLACEMENTS_MAPLINK = "mapLink";
    /**
     * "{Home|l47}" gives group 1 "Home" and group 2 "l47". Unlike the image pattern, the leading
     * letter is inside group 2. Everything after the "l" up to the closing brace is accepted, not
     * just digits.
     */
    public static final String REPLACEMENTS_MAPLINK_PATTERN = "\\{([^\\}]+)\\|(l[^\\}]+)\\}";
    /**
     * In Java source, "\\?" puts a backslash before the question mark in the runtime string. If
     * this template is used as a java.util.regex replacement, that backslash escapes the question
     * mark and is dropped from the output.
     */
    public static final String REPLACEMENTS_MAPLINK_URL = "geo:0,0\\?q=$2#postFix@";

    public static final String REPLACEMENTS_PROPERTYIMAGE = "propertyImage";

    
    // stream types
    public static final int STREAMTYPE_ADVERTISEMENT = -1;
    /**
     * Together with STREAMTYPE_ADVERTISEMENT, the stream type codes are -1, -2 and -3. They are
     * all negative and all different.
     */
    public static final int STREAMTYPE_SPRITE = -2;
    public static final int STREAMTYPE_GUIDE = -3;

    // db Name 
    public static final String DBNAME = "pollux.db";
    /**
     * DBNAMESIZE and DBNAMETEMP are DBNAME plus ".size" and ".temp". All three names share a
     * prefix, so a startsWith(DBNAME) test matches every one of them.
     */
    public static final String DBNAMESIZE = "pollux.db.size";
    public static final String DBNAMETEMP = "pollux.db.temp";
    /**
     * HOLDERDIR has no leading slash but ends with one. Joining a name directly, as in
     * "Android/data/" + name, needs no extra separator.
     */
    public static final String HOLDERDIR = "Android/data/";

    // configuration
    public static final String INDENTICON = "indent";
    
    // uris and urls
    public static final String URI_DETAIL = ".detail";
    /**
     * URI_DETAIL and URI_IMAGE both start with a dot, so appending one to a dotted base p gives
     * p.detail or p.image.
     */
    public static final String URI_IMAGE = ".image";

    // remote update URLs
    public static final String GPT_DATABASES = "get/db";
    /**
     * POLLUXURLS holds two base addresses in one string, separated by ';' and each ending with
     * '/'. Splitting on ';' and appending a GPT_ path gives base + "get/db" with a single slash.
     * Only GP_PLATFORM starts with '?'; every other GP_ piece starts with '&'. GP_PLATFORM must
     * therefore come right after the path: "get/db" + "?o=android" + "&a=" + 12 gives
     * "get/db?o=android&a=12".
     */
    public static final String GPT_CAMPAIGN = "get/ad";
    public static final String GPT_LOCATIONS = "get/loc";
    public static final String GPT_OFFERS= "get/buy";
    public static final String GP_PLATFORM = "?o=android";
    public static final String GP_APPVERSION = "&a=";
    public static final String GP_DEVICE = "&i=";
    public static final String GP_ACCOUNT = "&e=";
    public static final String GP_DBVERSION = "&d=";
    public static final String GP_HEAPSIZE = "&h=";
    public static final String GP_STREAM = "&s=";
    public static final String GP_CAMPAIGN = "&c=";
    public static final String GP_OFFER = "&j=";
    public static final String GP_PRODUCT = "&p=";

    // purchasing
    public static final String GPT_PURCHASE = "sell";
    
    // Stati & Results
    public static final int UPDATE_NO = 0;
    /**
     * Together with UPDATE_NO, the update codes run from 0 to 9 with no gaps or repeats. An int
     * field that has not been assigned defaults to 0, so it reads as UPDATE_NO.
     */
    public static final int UPDATE_AVAILABLE = 1;
    public static final int UPDATE_CANBERESUMED = 2;
    public static final int UPDATE_INPROGRESS = 3;
    public static final int UPDATE_READY = 4;
    public static final int UPDATE_CORRUPT = 5;
    public static final int UPDATE_NO_CONNECTION = 6;
    public static final int UPDATE_NO_LOCALSPACE = 7;
    public static final int UPDATE_LOCAL = 8;
    public static final int UPDATE_DOWNLOADERROR = 9;

    // database verions
    public static final int DATABASE_MISSING = -1;
    /**
     * DATABASE_OK is the only code that is not negative. The others run from -1 to -4, so any
     * value below zero means one of the non-OK states.
     */
    public static final int DATABASE_OK = 0;
    public static final int DATABASE_CORRUPT = -2;
    public static final int DATABASE_OBSOLETE = -3;
    public static final int DATABASE_RESTART = -4;

    // logging
    public static final String LOGTAG = "caldato.pollux";  
    
   // alien spot marker
    public static final String ALIEN_SPOTMARKER2 = "info.tsumuji.spotmarker2";
    /**
     * The two package strings differ only in their final digit. The constants that start with a
     * dot can be appended to either one, as in ALIEN_SPOTMARKER2 + ALIEN_SPOTMARKER_ACTIVITY.
     */
    public static final String ALIEN_SPOTMARKER3 = "info.tsumuji.spotmarker3";
    public static final String ALIEN_SPOTMARKER_ACTIVITY = ".SpotMarker";
    public static final String ALIEN_SPOTMARKER_REQUESTTYPE = ".REQUEST_TYPE_EXTRA";
    public static final String ALIEN_SPOTMARKER_LATITUDE = ".LATITUDE_EXTRA";
    public static final String ALIEN_SPOTMARKER_LONGITUDE = ".LONGITUDE_EXTRA";
    public static final String ALIEN_SPOTMARKER_TITLE = ".TITLE_EXTRA";
    public static final String ALIEN_SPOTMARKER_SNIPPET = ".SNIPPET_EXTRA";
    /**
     * ALIEN_SPOTMARKER_PREFIX ends in a colon, the form of a URI scheme prefix, whereas the other
     * ALIEN_SPOTMARKER_ suffixes begin with a dot.
     */
    public static final String ALIEN_SPOTMARKER_PREFIX = "spotmarker:";
    public static final String ALIEN_SPOTMARKER_MARKERTYPE = ".MARKER_TYPE_EXTRA";
}
