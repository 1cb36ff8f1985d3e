/*
 * Serializable holder of a notice's title, content, button labels, URL and an integer list, all
 * mutable with defaults.
 */
package com.ixtafen.service.update.info

import java.io.Serializable

class ConfigInfo : Serializable {
    var id: String = ""
    var title: String = ""
    var content: String = ""
    var hidable = true // 是否可隐藏
    var removeButton: String = "" // 移除按钮
    var closeButton: String = "" // 关闭按钮
    var redirectButton: String = "" // 前往按钮
    var url: String = ""
    /**
     * The initializer runs per instance, so each object gets its own list.
     */
    var policies = mutableListOf(1,3,7, 14)
}
