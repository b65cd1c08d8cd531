package com.elmemex.cleaning.bean

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elmemex.base.BaseConstant
import com.elmemex.base.util.toast
import com.elmemex.cleaning.ui.activity.WebViewActivity

/**
 * The links of the settings page, as the server sends them.
 */
class SettingLinkConfig {
    var data: List<SettingItem>? = null

    class SettingItem {
        var status = false
        var name = ""
        var imageUrl = ""
        var url = ""
        var linkType = LinkType.BMW

        /** Hands the link to the app that opens it (WeChat for a mini program), or says WeChat is missing. */
        fun openMiniProgram() {
            try {
                BaseConstant.application.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
                toast(BaseConstant.application, "请先安装微信")
            }
        }

        fun openBmw(context: Context?) {
            context?.startActivity(WebViewActivity.getIntent(context, url))
        }
    }

    enum class LinkType { miniprogram, APK, BMW }
}
