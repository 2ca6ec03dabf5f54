/*
 * Read-only holder for a feedback attachment's path, id and image flag, with defaults of "", ""
 * and false. Equality and hashCode both use all three fields, so equal objects hash alike.
 */
package com.syvonix.lib.applet.modules.feedback

class FeedbackQuestionImg(
    private val imgPath: String = "",
    private val id: String = "",
    private val isImg: Boolean = false
) {
    fun getImgPath(): String {
        return imgPath
    }



    fun getId(): String {
        return id
    }

    fun isImg(): Boolean {
        return isImg
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only another FeedbackQuestionImg can be equal; any other type, including null, returns
        // false.
        if (other !is FeedbackQuestionImg) return false

        if (imgPath != other.imgPath) return false
        if (id != other.id) return false
        if (isImg != other.isImg) return false

        return true
    }

    override fun hashCode(): Int {
        var result = imgPath.hashCode()
        result = 31 * result + id.hashCode()
        // The flag adds 1 or 0. For example, with path hash h and id hash g, an image hashes to
        // 31*(31*h+g)+1, with normal Int overflow.
        result = 31 * result + if (isImg) 1 else 0
        return result
    }


    override fun toString(): String {
        return "FeedbackQuestionImg(imgPath=$imgPath, id=$id, isImg=$isImg)"
    }
}
