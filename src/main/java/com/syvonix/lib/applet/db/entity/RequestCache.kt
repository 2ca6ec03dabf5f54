/*
 * Cached data with its creation time, lifetime and rule id, where createId turns a cache id into a
 * hash ending in ".cache".
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.HashUtils

data class RequestCache(
    val cacheId: String,
    val createTime: Long, // 创建时间
    val maxAge: Long, // 有效时长
    val data: String, // 缓存数据
    val ruleId: String // 规则 ID
) {
    companion object {
        fun createId(cacheId: String): String {
            return HashUtils.hash(cacheId) + ".cache"
        }
    }
}
