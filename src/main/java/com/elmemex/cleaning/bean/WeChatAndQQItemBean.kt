package com.elmemex.cleaning.bean

import java.io.File

class WeChatAndQQItemBean {
    var icon = 0
    var title = ""
    var isSelect = false
    var fileTotalSize = 0L
    var fileList: MutableList<File>? = null
}
