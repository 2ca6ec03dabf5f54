/*
 * Carries privacy-agreement HTML, a custom document's name and address, and the agreement's last
 * modification time.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacyInfoRest(

    /**
     * 隐私协议(html)
     */
    val htmlStr: String,

    /**
     * 自定义文档名称
     */
    val customDocName: String,

    /**
     * 自定义文档的地址
     */
    val customDocUrl: String,

    /**
     * 隐私协议最后修改时间
     */
    val updateTime: Long
)
