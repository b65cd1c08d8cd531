/*
 * Plain mutable holder for an entry's icon path or id, title, description and a Class.
 */
package com.elmemex.cleaning.bean

class TitleBean {
    var iconPath: String?= null

    /**
     * 图标
     */
    var icon: Int? = null

    /**
     * 标题
     */
    var title: String? = null

    /**
     * 描述
     */
    var describe: String? = null

    var activity: Class<*>? = null

}
