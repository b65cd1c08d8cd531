/*
 * Shows a web page inside this screen: callers build an Intent carrying a URL under URL_KEY,
 * initView reads it back and loads it into an AgentWeb view filling the layout's LinearLayout, and
 * the back key steps back through web history before closing the screen.
 */
package com.elmemex.cleaning.ui.activity

import android.content.Context
import android.content.Intent
import com.elmemex.base.BaseConstant
import android.widget.LinearLayout
import com.elmemex.base.baseclass.BaseActivity2
import com.elmemex.cleaning.R
import com.just.agentweb.AgentWeb

class WebViewActivity : BaseActivity2() {

    companion object {
        const val URL_KEY = "url_key"

        /**
         * Both launch paths go through here, so the extra key always matches what initView reads.
         */
        fun getIntent(context: Context, url: String): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(URL_KEY, url)

        /**
         * Builds the address from the enum's page value plus the app name as a query parameter, so
         * ua opens the user_agreement page.
         */
        fun gotoProtocolText(context: Context, type: ProtocolEnum) {
            context.startActivity(getIntent(context, "https://test.example/privacy_policy/aaa_jianbao/${type.page}.html?appName=${BaseConstant.appName}"))
        }
    }

    /**
     * The user agreement and the privacy policy.
     */
    enum class ProtocolEnum(val page: String) {
        ua("user_agreement"), pp("privacy_policy")
    }

    private var agentWeb: AgentWeb? = null

    override fun getLayoutId(): Int = R.layout.act_webview_clean

    override fun initView() {
        // A missing extra falls back to a fixed address instead of failing.
        val url = intent.getStringExtra(URL_KEY)?:"http://www.baidu.com"
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(findViewById<LinearLayout>(R.id.view), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(url)
    }

    /**
     * 返回
     */
    override fun onBackPressed() {
        // Only a true result from back() keeps the screen open; false, or a still-null agentWeb,
        // lets the activity close.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

    override fun initListener() {
    }
}
