/*
 * Holds a flat set of skin settings as public, mutable fields, each set to its default when a
 * SkinModel is constructed. There are no methods, accessors or validation, so callers read and
 * write the fields directly and any value is kept exactly as assigned, including out-of-range
 * numbers or malformed strings. Most list-like settings are stored as single strings with their
 * own separators (tabs, commas, newlines, pipes), and nothing here parses them. Fields are
 * independent of one another, and nothing in this class checks that related options agree.
 */
package story;

/**
 * Every new instance starts from the same defaults. All fields are primitives or immutable
 * Strings, so changing a field on one object never affects another.
 */
public class SkinModel {

	public boolean	addAltTags						= false;
	public String	afterLast						= "nextfolder";
	/**
	 * Empty-string defaults, as here, mean a freshly built model never holds null in these String
	 * fields; only an explicit assignment can put null in.
	 */
	public String	albumInfo						= "";
	public boolean	albumInfoTopLevelOnly			= true;
	public boolean	alwaysRestartSlideshow			= false;
	public boolean	askTrackingConsent				= false;
	/**
	 * Volumes are plain ints and nothing here clamps them. The defaults set audio clips to 75 and
	 * background audio (backgroundAudioVolume) to 25.
	 */
	public int		audioClipVolume					= 75;
	public String	autoPanoSpeed					= "medium";
	public String	autoPanoStart					= "center";
	public boolean	autohideControls				= true;
	public boolean	autoplayVideoInView				= true;
	public boolean	avoidCDNs						= true;
	public String	backgroundAudio					= "";
	public boolean	backgroundAudioAutoPlay			= false;
	public boolean	backgroundAudioLoop				= true;
	public boolean	backgroundAudioRetainPosition	= true;
	public boolean	backgroundAudioSlideshowControl	= false;
	public int		backgroundAudioVolume			= 25;
	/**
	 * Colours are kept verbatim as hex strings. Some use eight hex digits, as here and in
	 * lightboxColor, and some use six, as in buttonTextColor and textColor. This class does not
	 * convert between the two forms.
	 */
	public String	backgroundColor					= "#ff111111";
	public String	backgroundImageName				= "";
	public String	backgroundPattern				= "";
	public String	backgroundPos					= "center center";
	public String	backgroundRepeat				= "repeat";
	public String	bodyHook						= "";
	public boolean	bodyTopFitWidth					= true;
	public String	bodyTopHook						= "";
	public boolean	bodyTopTopLevelOnly				= false;
	public int		borderRadius					= 0;
	public boolean	bottomNavigationIncludeFolders	= false;
	public boolean	bottomNavigationIncludePages	= false;
	public boolean	bottomNavigationIncludeWebLocations	= false;
	public String	buttonColor						= "#ff0077bb";
	public String	buttonTextColor					= "#ffffff";
	public String	buttonbarPlacement				= "below";
	/**
	 * The button names are separated by tab characters inside one string, not by spaces or commas.
	 * The default lists seventeen names, starting with fullscreen and ending with audioClip.
	 * Editing it with another separator would merge names into one token for any reader that
	 * splits on tabs.
	 */
	public String	buttonsOrder					= "fullscreen	navigation	albumInfo	social	music	search	tags	filtering	shoppingCart	fotomoto	feedback	download	print	map	photodata	regions	audioClip";
	public String	captionPlacement				= "over bottom";
	public boolean	captionShowOnHover				= true;
	public String	captionStyle					= "dark";
	public String	clickAction						= "toggleall";
	public boolean	clickBesideForIndex				= true;
	public boolean	coloredButtons					= false;
	public int		columns							= 5;
	public int		cookiePolicyStay				= 15;
	public String	cookiePolicyUrl					= "";
	public boolean	copyAudioClips					= false;
	public boolean	copyGoogleFonts					= true;
	public String	cssHook							= "";
	public String	customContent					= "";
	public boolean	customContentFitWidth			= true;
	public boolean	customContentTopLevelOnly		= false;
	public String	customKeys						= "";
	public String	customLink						= "";
	public String	customLinkText					= "";
	public String	customSectionHook				= "";
	public boolean	customSectionTopLevelOnly		= false;
	public boolean	debugMode						= false;
	public String	defaultFolderIcon				= "book";
	public String	descriptionSEOText				= "";
	public String	differentBackground				= "#ff000000";
	public String	differentBackgroundFor			= "folders";
	public String	disqusAppId						= "";
	public boolean	disqusCommenting				= false;
	public boolean	downloadNonImages				= false;
	public boolean	downloadScaled					= false;
	public String	emailBody						= "";
	public String	emailSubject					= "";
	public boolean	enableKeyboard					= true;
	public boolean	enableMouseWheel				= true;
	public String	facebookAppId					= "";
	public boolean	facebookCommenting				= false;
	public int		facebookCommentingPosts			= 3;
	public boolean	facebookFaces					= true;
	public boolean	facebookHeader					= false;
	public String	facebookLabel					= "Facebook";
	public boolean	facebookLike					= false;
	public String	facebookPageId					= "";
	public String	feedbackActionButtonLabel		= "";
	public String	feedbackAddButtonLabel			= "";
	public String	feedbackCopyButtonLabel			= "";
	public String	feedbackEmail					= "";
	public String	feedbackFloatButtonLabel		= "";
	public String	feedbackFormatting				= "human";
	public String	feedbackInstructions			= "";
	public String	feedbackInstructionsBox			= "";
	public String	feedbackLabel					= "";
	public String	feedbackModalTitle				= "";
	public String	feedbackSendButtonLabel			= "";
	/**
	 * The default holds two forms. The first sits outside the items:start and items:stop comment
	 * markers, and the second sits between them and has a textarea named comment. The markers are
	 * ordinary HTML comments inside the string, so they must stay exactly as written for any
	 * reader that looks for them.
	 */
	public String	feedbackTemplate				= "<form>\n	<textarea name=\"albumComment\" id=\"albumComment\" placeholder=\"Your thoughts...\"></textarea>\n</form>\n<!-- items:start -->\n<form>\n	<textarea name=\"comment\" placeholder=\"Comment...\"></textarea>\n</form>\n<!-- items:stop -->";
	public String	filterData						= "";
	public String	filterLabel						= "Filter";
	public boolean	fitBetween						= false;
	public boolean	fitImage						= true;
	public int		fitPadding						= 0;
	/**
	 * Caption templates are raw HTML with ${...} placeholders such as ${title} and
	 * ${commentShort}. Nothing here substitutes or checks the placeholders, so a misspelled name
	 * is stored as given.
	 */
	public String	folderCaptionTemplate			= "<h3>${title}</h3>\n<div class=\"comment\">${commentShort}</div>";
	public int		folderColumns					= 2;
	public String	folderDateSource				= "cameraDateRange";
	/**
	 * Sizes are strings of two numbers joined by x, such as 2000x1200 here and 600x420 for
	 * folderThumbSize. They are not parsed in this class, so a malformed value is not caught when
	 * it is assigned.
	 */
	public String	folderImageSize					= "2000x1200";
	public boolean	folderMosaic					= true;
	public String	folderThumbSize					= "600x420";
	/**
	 * This is a CSS font-family list. Font names that contain spaces are wrapped in double quotes,
	 * which are escaped for Java.
	 */
	public String	fontFamily						= "Segoe, \"Segoe UI\", Tahoma, Geneva, \"Nimbus Sans L\", sans-serif";
	public String	footer							= "";
	public boolean	footerFitWidth					= true;
	public boolean	footerTopLevelOnly				= false;
	public String	fotomotoID						= "";
	public String	fullCaptionTemplate				= "<h2 class=\"title\">${fileTitle}</h2>\n<p class=\"comment\">${comment}</p>";
	public boolean	gatherWeblocationInfo			= true;
	public String	googleAnalytics					= "none";
	public String	googleApiKey					= "";
	public String	googleSiteID					= "";
	public String	headHook						= "";
	public String	header							= "";
	public boolean	headerFitWidth					= true;
	public String	headlineFont					= "Barlow Condensed";
	/**
	 * Lengths such as headlineSize and maxPageWidth are strings that carry their CSS unit (em).
	 * Pixel-like settings such as borderRadius and thumbGap are ints with no unit.
	 */
	public String	headlineSize					= "3.2em";
	public int		heroGradientAngle				= 90;
	public int		heroHeight						= 80;
	public boolean	heroImageDesaturate				= false;
	public String	heroImageType					= "folderImage";
	public String	heroOverlayColor				= "#b2002366";
	public String	heroOverlayColor2				= "#b266003f";
	public String	heroOverlayType					= "linear-gradient";
	public boolean	hideWeblocations				= false;
	public String	hoverEffect						= "hover-zoom";
	public String	iconStyle						= "thin";
	public String	imageCaptionTemplate			= "<div class=\"title\">${fileTitle}</div>\n<div class=\"comment\">${comment}</div>";
	public String	indexMapLabel					= "Box title";
	public String	jsHook							= "";
	public String	language						= "milenix";
	public String	lightboxBorderColor				= "#ffeeeeee";
	public int		lightboxBorderWidth				= 0;
	public boolean	lightboxButtonsBW				= true;
	public String	lightboxColor					= "#ee000000";
	public boolean	lightboxDropShadow				= false;
	public boolean	lightboxFullscreen				= false;
	public boolean	linkNeighboringFolders			= true;
	public String	logoName						= "";
	public String	mapType							= "hybrid";
	public int		mapZoom							= 15;
	public boolean	markFilesNew					= false;
	public String	maxPageWidth					= "67.5em";
	public double	maxZoom							= 1.2;
	public String	modalWindowsTheme				= "auto";
	public boolean	muteBackgroundAudio				= true;
	public boolean	neighboringFolderBgImage		= true;
	public boolean	neighboringFolderLoop			= false;
	public boolean	neighboringFolderSkipLevels		= false;
	public boolean	neverScaleUp					= false;
	public int		newDaysCount					= 0;
	public String	newDaysMark						= "icon";
	public String	newDaysRef						= "dateTaken";
	public String	newDaysText						= "";
	public String	panelBackgroundColor			= "#e5003f66";
	public String	panelTextColor					= "#eeeeee";
	/**
	 * The template is a series of newline-separated lines. In the default, lines that start with #
	 * are headings such as Creator & rights, Title and Camera. Every other line names one or more
	 * metadata fields separated by the | character, for example Model|Camera, or a single name
	 * such as Make.
	 */
	public String	photoDataTemplate				= "# Creator & rights\nxmp.dc:creator|photographer|artist|Artist|Owner|Iptc.By-line|xmp.aux:OwnerName|Creator|Xmp.Author|Iptc.IIM/Creator\nxmp.dc:credit|Credit|Iptc.IIM/CreditLine\nxmp.dc:rights|rights|xmp.xmpRights:UsageTerms|Iptc.IIM/Usage Terms\nCopyright|Iptc.Copyright Notice|Iptc.IIM/CopyrightNotice\n# Title\nxmp.dc:title|Xmp.Title|objectName|Iptc.IIM/ObjectName|Xmp.UserComment\nxmp.photoshop:Headline|Headline|Iptc.IIM/Headline\n# Description\nxmp.dc:description|ImageDescription|Xmp.Description|Xmp.Subject|Iptc.IIM/Caption/Abstract\nxmp.photoshop:Category|Category|Iptc.IIM/Category\n# Keywords\nxmp.dc:subject|keywords|Iptc.IIM/Keywords\n# Format\nxmp.dc:format|Xmp.Format\nxmp.dc:identifier|Xmp.Identifier\nXmp.Label\n# Location\nxmp.photoshop:Country|Country|Country/Primary Location|Country/Primary Location Name|Iptc.IIM/Country\nxmp.photoshop:State|Province/State|Iptc.IIM/Province/State\nxmp.photoshop:City|City|Iptc.IIM/City\nSub-location|Iptc.IIM/Sub-Location\n# Camera\noriginalDate|Date/Time Original|Date/Time|CreateDate|ModifyDate\nMake\nModel|Camera\nlens|Lens|Lens Model|Canon makernote.Lens Model|Xmp.Lens-Information|xmp.aux:Lens|Lens Specification\nfocalLength35mm|focusDistance|Focal Length|Focallength\nSubjectDistance\nmeteringMode|Metering Mode\nisoEquivalent|ISO Speed Ratings\nexposureTime|Exposure Time|Shutter Speed Value|ShutterSpeedValue\nAperture Value|aperture|F-Number|FNumber|Aperturevalue\nExposure Bias Value\nExposure Program|Exposureprogram|Exposure Mode\nXmp.SceneType\nWhite Balance|WhiteBalance\nXmp.ColorSpace\nXmp.LightSource\nflash|Flash\nresolution";
	public boolean	pinItButton						= false;
	public int		preloadThumbs					= 20;
	public boolean	printImageButton				= false;
	public String	regionsBtnText					= "";
	public boolean	regionsSkipEmpty				= false;
	public boolean	regionsVisible					= false;
	public boolean	rightClickProtect				= false;
	public boolean	scrollToTopButton				= true;
	/**
	 * Field names are comma-separated with no spaces. tagCloudFields uses the same form, and some
	 * of its entries add a prefix before a colon, such as folder:title.
	 */
	public String	searchFields					= "title,comment,name,creator,keywords,regions";
	/**
	 * A comma-separated list of numbers stored as text; the default has three entries, 1, 3 and
	 * 30.
	 */
	public String	searchNewDays					= "1,3,30";
	public String	searchNewLabel					= "New images";
	public String	searchNewReference				= "dateTaken";
	public boolean	searchNewSinceLastVisit			= true;
	public String	searchNewSource					= "none";
	public boolean	searchOnHero					= false;
	public boolean	searchVisibleByDefault			= false;
	public boolean	shareDigg						= false;
	public boolean	shareEmail						= true;
	public boolean	shareFacebook					= false;
	public String	shareImageDims					= "1200x900";
	public boolean	shareLink						= true;
	public boolean	shareLinkedin					= false;
	public boolean	sharePinterest					= false;
	public boolean	shareReddit						= false;
	public boolean	shareTumblr						= false;
	public boolean	shareTwitter					= false;
	public boolean	shopAskPermissionToEmpty		= false;
	public String	shopCoupons						= "";
	public String	shopCurrency					= "EUR";
	public String	shopDiscountMinAmount			= "";
	public String	shopDiscountMinQuantity			= "";
	public String	shopDiscountRate				= "";
	public String	shopHandling					= "";
	public String	shopId							= "";
	public String	shopInstructions				= "";
	public String	shopInstructionsBox				= "";
	public String	shopLabel						= "Shopping Cart";
	public String	shopOptionSelectMethod			= "combo";
	/**
	 * One option per line, written as a label, an = sign and a price. Some prices have a second
	 * number after a +, such as 6.0+0.8 for the 50x70 cm poster. Labels may contain parentheses
	 * and spaces, so the = sign is the only separator inside a line.
	 */
	public String	shopOptions						= "Print (9x13 cm)=0.2\nPrint (10x15 cm)=0.3\nPrint (13x18 cm)=0.4\nPrint (20x30 cm)=0.8\nPoster (50x70 cm)=6.0+0.8\nPoster (70x100 cm)=10.0+1.0\nCanvas print (34x34 cm)=6.0+1.0\nCanvas print (50x50 cm)=10.0+1.4\nDownload original=20.0";
	public String	shopQuantityCap					= "";
	public boolean	shopSameWindowCheckout			= false;
	public boolean	shopSendAlbumName				= false;
	public boolean	shopSendFolderPath				= false;
	public String	shopSendItemName				= "name";
	public String	shopSuccessUrl					= "";
	public String	shopTax							= "";
	public boolean	showBreadcrumbPath				= false;
	public boolean	showCookiePolicy				= false;
	public boolean	showCounts						= false;
	public boolean	showDateRange					= false;
	public boolean	showDescription					= false;
	public boolean	showDownload					= false;
	public boolean	showFeedback					= false;
	public boolean	showFeedbackOnImagePagesOnly	= true;
	public boolean	showFolderImageCount			= true;
	public boolean	showFullscreen					= false;
	public boolean	showImageCount					= true;
	public boolean	showImageNumbers				= false;
	public boolean	showMap							= true;
	public boolean	showModifiedDate				= true;
	/**
	 * Unlike most show* settings, showPages is a String (default embedCustom), and so is
	 * showWeblocations. Code that reads it as a boolean would not compile against this class.
	 */
	public String	showPages						= "embedCustom";
	public boolean	showPhotoData					= true;
	public String	showPriceRange					= "";
	public boolean	showRegions						= true;
	public boolean	showShop						= false;
	public boolean	showShopOnImagePagesOnly		= true;
	public boolean	showTagCloud					= false;
	public boolean	showTitle						= false;
	public String	showWeblocations				= "none";
	public String	singleCaptionTemplate			= "<h4>${fileTitle}</h4>\n<p class=\"comment\">${comment}</p>";
	public boolean	sitemapIncludeSlides			= true;
	public boolean	slideshowAuto					= false;
	/**
	 * slideshowDelay is a double, while transitionSpeed is an int. Their units are not stated
	 * here, and nothing relates the two values.
	 */
	public double	slideshowDelay					= 3.0;
	public boolean	slideshowFullscreen				= true;
	public boolean	slideshowFullscreenOnlyMobiles	= true;
	public String	sortData						= "";
	public String	sortLabel						= "Sort by";
	public boolean	supportDoubleclick				= false;
	public String	tagCloudFields					= "creator,keywords,regions,folder:title,folder:name,webLocation:title,webPage:title";
	public boolean	tagCloudFontVaries				= true;
	public String	tagCloudLabel					= "Labels";
	public String	tagCloudSearch					= "below";
	public String	tagCloudSort					= "name";
	public String	tagCloudSource					= "current";
	public String	textColor						= "#dddddd";
	/**
	 * thumbAspectRatio, thumbThreshold and wideThreshold are doubles, so fractional values such as
	 * 1.6667 are kept without rounding.
	 */
	public double	thumbAspectRatio				= 1.0;
	public String	thumbCaptionTemplate			= "<div class=\"title\">${fileTitle}</div>\n<div class=\"comment\">${commentShort}</div>";
	public int		thumbGap						= 8;
	public boolean	thumbGrayscaleEffect			= false;
	public String	thumbLayout						= "justified";
	public double	thumbThreshold					= 1.6667;
	public String	titleCaptionTemplate			= "<h1>${title}</h1>\n<div class=\"description\">${description}</div>";
	public String	titleSEOText					= "";
	public boolean	topNavigationCollapsible		= false;
	/**
	 * The depth is a plain int with no lower or upper bound in this class. A value of zero or a
	 * negative number is stored unchanged.
	 */
	public int		topNavigationDepth				= 3;
	public boolean	topNavigationFull				= true;
	public boolean	topNavigationIncludeFolders		= true;
	public boolean	topNavigationIncludePages		= true;
	public boolean	topNavigationIncludeWebLocations		= false;
	public int		transitionSpeed					= 1000;
	public String	transitionType					= "crossfade";
	public boolean	twitterTweet					= false;
	public String	uploadPath						= "";
	public boolean	use360Player					= true;
	public boolean	useAudioClipButton				= false;
	public boolean	useAudioClips					= true;
	public boolean	useAutoPano						= true;
	public boolean	useContinueBtn					= true;
	public boolean	useExpiry						= false;
	public boolean	useFacebookBox					= false;
	public boolean	useFavicon						= true;
	public boolean	useFeedbackSendButton			= true;
	public boolean	useFilters						= false;
	public boolean	useFotomoto						= false;
	public boolean	useFullScreen					= false;
	public boolean	useMilenixRating					= false;
	public boolean	useMsServer						= false;
	public boolean	usePriceAsSingleOption			= false;
	public boolean	useRating						= false;
	public boolean	useRobotsTxt					= false;
	public boolean	useSearch						= false;
	public boolean	useSlideshowBtn					= false;
	public boolean	useSort							= false;
	public boolean	videoAutoPlay					= false;
	public boolean	videoLoop						= false;
	public boolean	visitorRating					= false;
	public String	webLocationCaptionPlacement		= "hide";
	public boolean	webLocationOpenNew				= false;
	public double	wideThreshold					= 2.0;
	public boolean	writeSitemapXml					= false;
	/**
	 * The default here is the text none, as it also is for googleAnalytics, searchNewSource and
	 * showWeblocations. Because it is not an empty string, code that treats only "" as unset would
	 * treat these defaults as set.
	 */
	public String	zipImages						= "none";
	public boolean	zoomSlider						= false;

}
