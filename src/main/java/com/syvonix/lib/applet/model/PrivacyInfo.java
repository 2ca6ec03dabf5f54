/*
 * Mutable holder for privacy agreement data: an update time, a default agreement's name and
 * content, and a custom agreement's name and URL. Strings start as empty strings, so getters
 * return "" rather than null until set. Setters store whatever they receive without checks, so
 * passing null makes the matching getter return null. updateTime is 0 until set.
 */
package com.syvonix.lib.applet.model;

/**
 * 隐私数据
 */
public final class PrivacyInfo {

    /**
     * 更新时间
     */
    private long updateTime;

    /**
     * 默认隐私协议名称
     */
    private String defaultPrivacyName = "";

    /**
     * 默认隐私协议内容
     */
    private String defaultPrivacyContent = "";

    /**
     * 自定义隐私协议名称
     */
    private String customPrivacyName = "";

    /**
     * 自定义隐私协议地址
     */
    private String customPrivacyUrl = "";

    public final String getCustomPrivacyName() {
        return customPrivacyName;
    }

    public final String getCustomPrivacyUrl() {
        return customPrivacyUrl;
    }

    public final String getDefaultPrivacyContent() {
        return defaultPrivacyContent;
    }

    public final String getDefaultPrivacyName() {
        return defaultPrivacyName;
    }

    public final long getUpdateTime() {
        return updateTime;
    }

    public final void setCustomPrivacyName(String customPrivacyName) {
        this.customPrivacyName = customPrivacyName;
    }

    public final void setCustomPrivacyUrl(String customPrivacyUrl) {
        this.customPrivacyUrl = customPrivacyUrl;
    }

    public final void setDefaultPrivacyContent(String defaultPrivacyContent) {
        this.defaultPrivacyContent = defaultPrivacyContent;
    }

    public final void setDefaultPrivacyName(String defaultPrivacyName) {
        this.defaultPrivacyName = defaultPrivacyName;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
