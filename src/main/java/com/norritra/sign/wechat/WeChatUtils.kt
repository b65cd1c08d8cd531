package com.norritra.sign.wechat

object WeChatUtils {
    /** The app's WeChat app id; a payment sets the one the pay server answers with. */
    var APP_ID = "YOUR_WECHAT_APP_ID"
}
