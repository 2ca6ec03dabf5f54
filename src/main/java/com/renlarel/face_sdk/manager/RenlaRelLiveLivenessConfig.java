/*
 * Serializable bag of liveness settings: locale, resource and native-library paths, a token and
 * URL parts with a header map, two hosts, model and timeout values, volume hints, an option
 * string, a logo name, video separation, image resolution, silent mode and an alert style. Getters
 * and setters pass values straight through, with no checks and no defaults beyond the field
 * initialisers. Only timeOut starts non-zero, at 2. The booleans start false, the other ints start
 * at 0, and all references start null.
 */
package com.renlarel.face_sdk.manager;

import java.io.Serializable;
import java.util.HashMap;

public class RenlaRelLiveLivenessConfig implements Serializable {
    private String country;
    private String language;
    private String resourcePath;


    private String modelPath;
    private String libLivenessPath;
    private String libCsgfacePath;

    private String token;
    private String urlSource;
    private String urlPath;
    /**
     * Free-form config text; nothing in this class parses or checks it.
     */
    private String configData;

    /**
     * Stored and returned by reference, so later edits to the caller's map show through
     * getUrlHeader.
     */
    private HashMap<String, String> urlHeader;

    // 网络服务地址，1和2
    private String host1;
    private String host2;

    /**
     * A bare int with no range check; it is 0 until set.
     */
    private int model;
    /**
     * Defaults to 2 when never set; the setter accepts any int, including zero or negative values.
     */
    private int timeOut = 2;

    private boolean autoAdjustVolume;
    /**
     * No range check is applied; it is 0 if never set, whatever autoAdjustVolume holds.
     */
    private int suggestMinVolume;

    private String advanvedOption;

    private String logoFileName;

    private boolean livenessVideoSeparate = false;

    /**
     * Resolution is kept as free text, and no format is parsed or validated here.
     */
    private String imageResolution;

    private boolean silentMode = false;

    /**
     * 0 unless set; no accepted range is enforced in this class.
     */
    private int alerStyle = 0;

    public String getAdvanvedOption() {
        return advanvedOption;
    }

    public int getAlerStyle() {
        return alerStyle;
    }

    public boolean getAutoAdjustVolume() {
        return autoAdjustVolume;
    }

    public String getConfigData() {
        return configData;
    }

    public String getCountry() {
        return country;
    }

    public String getHost1() {
        return host1;
    }

    public String getHost2() {
        return host2;
    }

    public String getImageResolution() {
        return imageResolution;
    }

    public String getLanguage() {
        return language;
    }

    public String getLibCsgfacePath() {
        return libCsgfacePath;
    }

    public String getLibLivenessPath() {
        return libLivenessPath;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    public int getModel() {
        return model;
    }

    public String getModelPath() {
        return modelPath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public int getSuggestMinVolume() {
        return suggestMinVolume;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public String getToken() {
        return token;
    }

    public HashMap<String, String> getUrlHeader() {
        return urlHeader;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getUrlSource() {
        return urlSource;
    }

    public boolean isLivenessVideoSeparate() {
        return livenessVideoSeparate;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public void setAdvanvedOption(String advanvedOption) {
        this.advanvedOption = advanvedOption;
    }

    public void setAlerStyle(int alerStyle) {
        this.alerStyle = alerStyle;
    }

    public void setAutoAdjustVolume(boolean autoAdjustVolume) {
        this.autoAdjustVolume = autoAdjustVolume;
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setHost1(String host1) {
        this.host1 = host1;
    }

    public void setHost2(String host2) {
        this.host2 = host2;
    }

    public void setImageResolution(String imageResolution) {
        this.imageResolution = imageResolution;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLibCsgfacePath(String libCsgfacePath) {
        this.libCsgfacePath = libCsgfacePath;
    }

    public void setLibLivenessPath(String libLivenessPath) {
        this.libLivenessPath = libLivenessPath;
    }

    public void setLivenessVideoSeparate(boolean livenessVideoSeparate) {
        this.livenessVideoSeparate = livenessVideoSeparate;
    }

    public void setLogoFileName(String logoFileName) {
        this.logoFileName = logoFileName;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setSuggestMinVolume(int suggestMinVolume) {
        this.suggestMinVolume = suggestMinVolume;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUrlHeader(HashMap<String, String> urlHeader) {
        this.urlHeader = urlHeader;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setUrlSource(String urlSource) {
        this.urlSource = urlSource;
    }
}
