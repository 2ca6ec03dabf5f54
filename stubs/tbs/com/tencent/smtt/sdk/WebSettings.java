/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

/** An X5 view's settings: each value is kept as set and read back; the stand-in has no core that applies them. */
public class WebSettings {
    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }
    public enum PluginState { ON, ON_DEMAND, OFF }
    public enum RenderPriority { NORMAL, HIGH, LOW }
    public enum ZoomDensity { FAR, MEDIUM, CLOSE }

    private boolean allowContentAccess;
    public boolean getAllowContentAccess() { return allowContentAccess; }
    public void setAllowContentAccess(boolean value) { allowContentAccess = value; }
    private boolean allowFileAccess;
    public boolean getAllowFileAccess() { return allowFileAccess; }
    public void setAllowFileAccess(boolean value) { allowFileAccess = value; }
    private boolean allowFileAccessFromFileURLs;
    public void setAllowFileAccessFromFileURLs(boolean value) { allowFileAccessFromFileURLs = value; }
    private boolean allowUniversalAccessFromFileURLs;
    public void setAllowUniversalAccessFromFileURLs(boolean value) { allowUniversalAccessFromFileURLs = value; }
    private boolean blockNetworkImage;
    public boolean getBlockNetworkImage() { return blockNetworkImage; }
    public void setBlockNetworkImage(boolean value) { blockNetworkImage = value; }
    private boolean blockNetworkLoads;
    public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    public void setBlockNetworkLoads(boolean value) { blockNetworkLoads = value; }
    private boolean builtInZoomControls;
    public boolean getBuiltInZoomControls() { return builtInZoomControls; }
    public void setBuiltInZoomControls(boolean value) { builtInZoomControls = value; }
    private int cacheMode;
    /**
     * Reads 0 until set, because the field starts at Java's default, whereas a WebView's settings
     * start at LOAD_DEFAULT, which is -1.
     */
    public int getCacheMode() { return cacheMode; }
    public void setCacheMode(int value) { cacheMode = value; }
    private String cursiveFontFamily;
    public String getCursiveFontFamily() { return cursiveFontFamily; }
    public void setCursiveFontFamily(String value) { cursiveFontFamily = value; }
    private boolean databaseEnabled;
    public boolean getDatabaseEnabled() { return databaseEnabled; }
    public void setDatabaseEnabled(boolean value) { databaseEnabled = value; }
    private String databasePath;
    public String getDatabasePath() { return databasePath; }
    public void setDatabasePath(String value) { databasePath = value; }
    private int defaultFixedFontSize;
    public int getDefaultFixedFontSize() { return defaultFixedFontSize; }
    public void setDefaultFixedFontSize(int value) { defaultFixedFontSize = value; }
    private int defaultFontSize;
    /**
     * Any size is kept as given, with no clamping, whereas a WebView clips font sizes to the range
     * 1 through 72; the field also reads 0 until set, unlike a WebView's default of 16.
     */
    public int getDefaultFontSize() { return defaultFontSize; }
    public void setDefaultFontSize(int value) { defaultFontSize = value; }
    private String defaultTextEncodingName;
    public String getDefaultTextEncodingName() { return defaultTextEncodingName; }
    public void setDefaultTextEncodingName(String value) { defaultTextEncodingName = value; }
    private ZoomDensity defaultZoom;
    public ZoomDensity getDefaultZoom() { return defaultZoom; }
    public void setDefaultZoom(ZoomDensity value) { defaultZoom = value; }
    private boolean displayZoomControls;
    public boolean getDisplayZoomControls() { return displayZoomControls; }
    public void setDisplayZoomControls(boolean value) { displayZoomControls = value; }
    private boolean domStorageEnabled;
    public boolean getDomStorageEnabled() { return domStorageEnabled; }
    public void setDomStorageEnabled(boolean value) { domStorageEnabled = value; }
    private boolean enableSmoothTransition;
    public boolean enableSmoothTransition() { return enableSmoothTransition; }
    public void setEnableSmoothTransition(boolean value) { enableSmoothTransition = value; }
    private String fantasyFontFamily;
    public String getFantasyFontFamily() { return fantasyFontFamily; }
    public void setFantasyFontFamily(String value) { fantasyFontFamily = value; }
    private String fixedFontFamily;
    public String getFixedFontFamily() { return fixedFontFamily; }
    public void setFixedFontFamily(String value) { fixedFontFamily = value; }
    private String geolocationDatabasePath;
    public void setGeolocationDatabasePath(String value) { geolocationDatabasePath = value; }
    private boolean geolocationEnabled;
    public void setGeolocationEnabled(boolean value) { geolocationEnabled = value; }
    private boolean javaScriptCanOpenWindowsAutomatically;
    public boolean getJavaScriptCanOpenWindowsAutomatically() { return javaScriptCanOpenWindowsAutomatically; }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean value) { javaScriptCanOpenWindowsAutomatically = value; }
    private boolean javaScriptEnabled;
    public boolean getJavaScriptEnabled() { return javaScriptEnabled; }
    public void setJavaScriptEnabled(boolean value) { javaScriptEnabled = value; }
    private LayoutAlgorithm layoutAlgorithm;
    public LayoutAlgorithm getLayoutAlgorithm() { return layoutAlgorithm; }
    public void setLayoutAlgorithm(LayoutAlgorithm value) { layoutAlgorithm = value; }
    private boolean lightTouchEnabled;
    public boolean getLightTouchEnabled() { return lightTouchEnabled; }
    public void setLightTouchEnabled(boolean value) { lightTouchEnabled = value; }
    private boolean loadWithOverviewMode;
    public boolean getLoadWithOverviewMode() { return loadWithOverviewMode; }
    public void setLoadWithOverviewMode(boolean value) { loadWithOverviewMode = value; }
    private boolean loadsImagesAutomatically;
    /**
     * Reads false until set, whereas a WebView loads images automatically by default.
     */
    public boolean getLoadsImagesAutomatically() { return loadsImagesAutomatically; }
    public void setLoadsImagesAutomatically(boolean value) { loadsImagesAutomatically = value; }
    private boolean mediaPlaybackRequiresUserGesture;
    public boolean getMediaPlaybackRequiresUserGesture() { return mediaPlaybackRequiresUserGesture; }
    public void setMediaPlaybackRequiresUserGesture(boolean value) { mediaPlaybackRequiresUserGesture = value; }
    private int minimumFontSize;
    public int getMinimumFontSize() { return minimumFontSize; }
    public void setMinimumFontSize(int value) { minimumFontSize = value; }
    private int minimumLogicalFontSize;
    public int getMinimumLogicalFontSize() { return minimumLogicalFontSize; }
    public void setMinimumLogicalFontSize(int value) { minimumLogicalFontSize = value; }
    private int mixedContentMode;
    public int getMixedContentMode() { return mixedContentMode; }
    public void setMixedContentMode(int value) { mixedContentMode = value; }
    private boolean needInitialFocus;
    public void setNeedInitialFocus(boolean value) { needInitialFocus = value; }
    private PluginState pluginState;
    public PluginState getPluginState() { return pluginState; }
    public void setPluginState(PluginState value) { pluginState = value; }
    private RenderPriority renderPriority;
    public void setRenderPriority(RenderPriority value) { renderPriority = value; }
    private boolean safeBrowsingEnabled;
    public boolean getSafeBrowsingEnabled() { return safeBrowsingEnabled; }
    public void setSafeBrowsingEnabled(boolean value) { safeBrowsingEnabled = value; }
    private String sansSerifFontFamily;
    public String getSansSerifFontFamily() { return sansSerifFontFamily; }
    public void setSansSerifFontFamily(String value) { sansSerifFontFamily = value; }
    private boolean saveFormData;
    public boolean getSaveFormData() { return saveFormData; }
    public void setSaveFormData(boolean value) { saveFormData = value; }
    private boolean savePassword;
    public boolean getSavePassword() { return savePassword; }
    public void setSavePassword(boolean value) { savePassword = value; }
    private String serifFontFamily;
    public String getSerifFontFamily() { return serifFontFamily; }
    public void setSerifFontFamily(String value) { serifFontFamily = value; }
    private String standardFontFamily;
    public String getStandardFontFamily() { return standardFontFamily; }
    public void setStandardFontFamily(String value) { standardFontFamily = value; }
    private boolean supportMultipleWindows;
    public boolean supportMultipleWindows() { return supportMultipleWindows; }
    public void setSupportMultipleWindows(boolean value) { supportMultipleWindows = value; }
    private boolean supportZoom;
    /**
     * Reads false until set, whereas a WebView supports zoom by default.
     */
    public boolean supportZoom() { return supportZoom; }
    public void setSupportZoom(boolean value) { supportZoom = value; }
    private int textZoom;
    /**
     * Reads 0 until set, whereas a WebView's text zoom starts at 100 percent.
     */
    public int getTextZoom() { return textZoom; }
    public void setTextZoom(int value) { textZoom = value; }
    private boolean useWideViewPort;
    public boolean getUseWideViewPort() { return useWideViewPort; }
    public void setUseWideViewPort(boolean value) { useWideViewPort = value; }
    private String userAgentString;
    /**
     * Reads null until set, whereas a WebView hands out its engine's default user agent string.
     */
    public String getUserAgentString() { return userAgentString; }
    public void setUserAgentString(String value) { userAgentString = value; }
}
