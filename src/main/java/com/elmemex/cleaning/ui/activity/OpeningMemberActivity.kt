/*
 * Runs a membership purchase screen with an auto-advancing banner pager, plan cards filled from
 * PayViewModel, a choice between two payment methods, an agreement checkbox and a pulsing buy
 * button. In onCreate the plan list is fetched and bound, which sets currentVipItem; its setter
 * refreshes the button and price text. The buy button then pays for currentVipItem with payWay.
 * Success is noticed through the AccountManager.userInfoData observer rather than the pay result.
 * finish() is overridden so the first exit shows a retention dialog; paths that call
 * super.finish() skip both that dialog and the redirect to the home screen.
 */
package com.elmemex.cleaning.ui.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.ScaleAnimation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.pay.viewmodel.PayViewModel
import com.norritra.sign.AccountManager
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.RecyclerViewHolder
import com.elmemex.base.util.createDialog
import com.elmemex.base.util.iLog
import com.elmemex.base.util.toast
import com.elmemex.cleaning.R
import com.elmemex.cleaning.dialog.PaySuccessDialog
import com.gyf.immersionbar.ImmersionBar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OpeningMemberActivity : AppCompatActivity(R.layout.activity_opening_member) {
    companion object {
        private const val IS_FIRST_OPEN = "first_open_vip"

        /**
         * Returns true unconditionally, so the isFirst field starts true on every instance.
         */
        private fun isFirst(): Boolean {
            return true
        }

        /**
         * Intent extra key that isSkip reads.
         */
        private const val SKIP_K = "skip_k"

        /**
         * Lazy in the companion, so the text is built once per process. The checkbox hint and the
         * clickable agreement span both use it.
         */
        private val zengzhi: String by lazy { zengzhiText() }
    }

    /**
     * Snapshot of the user's VIP close time taken in onCreate. The observer compares against it so
     * that a user who was already VIP does not trigger the success dialog.
     */
    private var oldVipTime: String? = null
    /**
     * Consumed by finish(): while true, the first exit attempt shows stayDialog instead of
     * leaving.
     */
    private var isFirst: Boolean = isFirst()

    /**
     * Lazy because the intent is not available while the activity is being constructed.
     */
    private val isSkip: Boolean by lazy { intent.getBooleanExtra(SKIP_K, false) }
    private val picArray = arrayOf(
        R.mipmap.ic_vip_banner1,
        R.mipmap.ic_vip_banner2,
        R.mipmap.ic_vip_banner3
    )
    /**
     * Pending auto-advance timer; startNextPage cancels it before scheduling a new one, so only
     * one runs at a time.
     */
    private var nextPageJob: Job? = null
    val viewModel: PayViewModel by lazy { ViewModelProvider(this)[PayViewModel::class.java] }
    private val paySuccessDialog: PaySuccessDialog by lazy { PaySuccessDialog(this) }
    /**
     * The selected plan, used by the buy button and by the success dialog amount.
     */
    private var currentVipItem: VipItemBean? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.goto_open).text = currentVipItem?.tag_describe ?: "开通会员"
            findViewById<TextView>(R.id.vip_price_title).text = SpannableStringBuilder().apply {
                append("VIP会员仅需")
                val color = Color.parseColor("#FFE02020")
                val spanColor = ForegroundColorSpan(color)
                // The span covers only the price text appended next, so only the amount is drawn
                // in red.
                val start = length
                append(value?.now_price.toString())
                setSpan(spanColor, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append("元")
            }.let { SpannedString(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the status bar transparent so the layout can draw beneath it.
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()
        findViewById<TextView>(R.id.gouxuan).text = "请先勾选$zengzhi"
        // A fixed three-image adapter; each page shows one picArray drawable.
        findViewById<ViewPager2>(R.id.viewPager).adapter =
            object : RecyclerView.Adapter<RecyclerViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup, viewType: Int
                ): RecyclerViewHolder {
                    return RecyclerViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_open_vip_banner, parent, false)
                    )
                }

                override fun onBindViewHolder(
                    holder: RecyclerViewHolder, position: Int
                ) {
                    holder.setImage(R.id.open_vip_banner_img, picArray[position])
                }

                override fun getItemCount(): Int {
                    return picArray.size
                }
            }
        // With three pages, a limit of 2 keeps every page built.
        findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = 2
        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Each page change, whether by swipe or by the timer, restarts the three-second
            // countdown from the new position.
            override fun onPageSelected(position: Int) {
                startNextPage(position)
            }
        })
        startNextPage(0)
        initListener()
        // Plan cards are bound only when the call succeeds with at least three items, since
        // vipListBindView indexes items 0 to 2. Otherwise the layout keeps its defaults.
        lifecycleScope.launch {
            val response = viewModel.getVipList()
            if (response.isSuccess && response.data!!.size >= 3) {
                vipListBindView(response.data!!)
            }
        }
        // Posted so the button has been laid out and its width and height give a centered pivot.
        // It then pulses between 90% and 110% scale, 500 ms each way, forever.
        findViewById<TextView>(R.id.goto_open).post {
            val animation = ScaleAnimation(
                0.9f,
                1.1f,
                0.9f,
                1.1f,
                findViewById<TextView>(R.id.goto_open).width / 2f,
                findViewById<TextView>(R.id.goto_open).height / 2f
            )
            animation.repeatCount = ScaleAnimation.INFINITE
            animation.repeatMode = ScaleAnimation.REVERSE
            animation.duration = 500
            findViewById<TextView>(R.id.goto_open).startAnimation(animation)
        }
        // For these two channels the agreement checkbox starts checked.
        if (BaseConstant.channel == "_toutiao" || BaseConstant.channel == "_bd001") {
            findViewById<CheckBox>(R.id.xieyi_check).isChecked =
                BaseConstant.channel == "_toutiao" || BaseConstant.channel == "_bd001"
        }
        oldVipTime=AccountManager.user?.vip_close_time
        AccountManager.userInfoData.observe(this) {
            if (it != null) {
                // A changed close time while VIP means a purchase completed on this screen.
                if (it.isVip() && oldVipTime != it.vip_close_time) {
                    // The price string is read as yuan and passed in hundredths. For example,
                    // "12.5" gives 1250; a null or unparsable price gives 0.
                    paySuccessDialog.show(((currentVipItem?.now_price?.toFloatOrNull()?:0f)*100).toInt())
                    paySuccessDialog.setOnDismissListener {
                        // super.finish() bypasses the override, so no retention dialog and no home
                        // redirect.
                        super.finish()
                    }
                }
            }
        }
    }

    /**
     * Expects at least three items; item 1 is preselected.
     */
    private fun vipListBindView(it: List<VipItemBean>) {
        currentVipItem = it[1]
        val vipItemLayouts = listOf<View>(
            findViewById<FrameLayout>(R.id.vipItem1), findViewById(R.id.vipItem2), findViewById(
                R.id.vipItem3
            )
        )
        // The first card is hidden, but it still gets a tag and a click listener below.
        findViewById<FrameLayout>(R.id.vipItem1).visibility = View.GONE
        // Tracks the currently selected card so that exactly one card stays selected.
        var endView = vipItemLayouts[1]
        findViewById<LinearLayoutCompat>(R.id.open_vip_xieyi).visibility = View.GONE
        vipItemLayouts.forEachIndexed { i, vipItemLayout ->
            vipItemLayout.tag = it[i]
            // Matches only the card whose item is currentVipItem (index 1), moving the selection
            // onto it.
            if (vipItemLayout.tag == currentVipItem) {
                endView.isSelected = false
                vipItemLayout.isSelected = true
                endView = vipItemLayout
            }
            // Selecting the first card forces Alipay by clicking aliWay and hides WeChat. The
            // agreement row is shown only for that card, and its warning tip is hidden whenever
            // the row is hidden.
            vipItemLayout.setOnClickListener {
                if (vipItemLayout == findViewById<FrameLayout>(R.id.vipItem1)) {
                    findViewById<LinearLayoutCompat>(R.id.aliWay).performClick()
                    findViewById<LinearLayoutCompat>(R.id.wxWay).visibility = View.GONE
                } else {
                    findViewById<LinearLayoutCompat>(R.id.wxWay).visibility = View.VISIBLE
                }
                findViewById<LinearLayoutCompat>(R.id.open_vip_xieyi).visibility =
                    if (it == findViewById<FrameLayout>(R.id.vipItem1)) View.VISIBLE else View.GONE
                if (findViewById<LinearLayoutCompat>(R.id.open_vip_xieyi).visibility != View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.tipXieyi).visibility = View.GONE
                }
                endView.isSelected = false
                endView = it
                it.isSelected = true
                // Setting the field runs its setter, which updates the button and price text.
                currentVipItem = it.tag as VipItemBean
            }
        }
        // Only a plan whose id is 1 fills in the renewal protocol text; with none, that text stays
        // as laid out.
        it.firstOrNull { it.id == 1 }?.let { tryProtocol(it) }
        findViewById<TextView>(R.id.vipItemTitle1).text = it[0].tag
        findViewById<TextView>(R.id.vipItemPrice1).text = it[0].now_price
        findViewById<TextView>(R.id.vipItemDes1).text = it[0].tag_describe
        findViewById<TextView>(R.id.vipItemTitle2).text = it[1].tag
        findViewById<TextView>(R.id.vipItemPrice2).text = it[1].now_price
        findViewById<TextView>(R.id.vipItemDes2).text = it[1].tag_describe
        findViewById<TextView>(R.id.vipItemTitle3).text = it[2].tag
        findViewById<TextView>(R.id.vipItemPrice3).text = it[2].now_price
        findViewById<TextView>(R.id.vipItemDes3).text = it[2].tag_describe
    }

    /**
     * Builds the auto-renew notice with a tappable agreement name that opens a web page in
     * WebViewActivity. It also writes the renewal price into stayDialog, which creates that lazy
     * dialog here if it does not exist yet.
     */
    private fun tryProtocol(vipItemBean: VipItemBean) {
        findViewById<TextView>(R.id.auto_pay_protocol).text = SpannableStringBuilder().apply {
            append("开通会员代表接受，")
            val span = SpannableString(zengzhi)
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        WebViewActivity.getIntent(
                            this@OpeningMemberActivity,
                            "https://test.example/privacy_policy/aaa_jianbao/pay_protocol.html?appName=${BaseConstant.appName}&companyName=示例公司&email=contact@example.com"
                        )
                    )
                }
            }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(span)
            append("，试用到期后以${vipItemBean.firstdec}自动续费，可在APP内随时取消订阅。")
        }.let { SpannedString(it) }
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        findViewById<TextView>(R.id.auto_pay_protocol).movementMethod =
            LinkMovementMethod.getInstance()
        stayDialog.findViewById<TextView>(R.id.dialogText).text =
            "同意试用到期后按${vipItemBean.firstdec}自动续费，可随时关闭点击购买即表示同意《会员协议》和《自动续费协议》"
    }


    /**
     * After three seconds, advances only if the pager still shows currentPage, so a manual swipe
     * in the meantime wins. From the last page, for example index 2 of 3, index 3 is out of range
     * and it jumps to 0 without animation.
     */
    private fun startNextPage(currentPage: Int) {
        nextPageJob?.cancel()
        // Launched in lifecycleScope, so the timer dies with the activity.
        nextPageJob = lifecycleScope.launch {
            delay(3000)
            val currentItem = findViewById<ViewPager2>(R.id.viewPager).currentItem
            if (currentItem == currentPage) {
                val i = currentPage + 1
                if (i >= picArray.size) {
                    findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, false)
                } else {
                    findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(i)
                }
            }
        }
    }

    /**
     * Retention dialog shown on the first exit attempt. Its buy button dismisses it and clicks
     * goto_open, so the same agreement and login checks apply.
     */
    private val stayDialog: Dialog by lazy {
        createDialog(
            this,
            R.layout.dialog_vip_stay
        ).apply {
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<View>(R.id.pay_stay_close).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.open_vip_btn).setOnClickListener {
                dismiss()
                this@OpeningMemberActivity.findViewById<TextView>(R.id.goto_open).performClick()
            }
            // On each show, the dialog's switch mirrors the page checkbox. Tapping the switch
            // toggles the checkbox and re-syncs, keeping the two consistent.
            setOnShowListener {
                val viewById = findViewById<View>(R.id.agreement_switch)
                viewById.isSelected = this@OpeningMemberActivity.findViewById<CheckBox>(R.id.xieyi_check).isChecked
                viewById.setOnClickListener {
                    this@OpeningMemberActivity.findViewById<CheckBox>(R.id.xieyi_check).isChecked = !it.isSelected
                    it.isSelected = this@OpeningMemberActivity.findViewById<CheckBox>(R.id.xieyi_check).isChecked
                }
            }
        }
    }

    private fun initListener() {
        // The trial entry appears only for these four channels.
        findViewById<TextView>(R.id.tryUse).visibility =
            if (BaseConstant.channel in arrayOf(
                    "_vivo", "_huawei", "_xiaomi", "_rongyao"
                )
            ) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            AccountManager.tryTrial { s, msg ->
                toast(msg)
                // A successful trial leaves through super.finish(), skipping the retention dialog.
                if (s) {
                    super.finish()
                }
            }
        }

        findViewById<TextView>(R.id.skit_page).visibility = if (isSkip) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.close_page).visibility =
            if (isSkip) View.GONE else View.VISIBLE
        // Skip always leaves directly, opening home first when launched with the skip flag.
        findViewById<TextView>(R.id.skit_page).setOnClickListener {
            if (isSkip) {
                startActivity(Intent(this@OpeningMemberActivity, ActivityList.HomeActivity.cls))
            }
            super.finish()
        }
        // Goes through the overridden finish(), so the first press shows stayDialog.
        findViewById<ImageView>(R.id.close_page).setOnClickListener {
            if (isSkip) {
                startActivity(Intent(this@OpeningMemberActivity, ActivityList.HomeActivity.cls))
            }
            finish()
        }
        findViewById<CheckBox>(R.id.xieyi_check).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<FrameLayout>(R.id.tipXieyi).visibility = View.GONE
            }
        }
        // Checks run in order: agreement first (only when its row is visible), then login. Payment
        // starts only with a plan selected, and its result is only logged; the success UI comes
        // from the userInfoData observer.
        findViewById<TextView>(R.id.goto_open).setOnClickListener {
            if (findViewById<LinearLayoutCompat>(R.id.open_vip_xieyi).visibility == View.VISIBLE && !findViewById<CheckBox>(
                    R.id.xieyi_check
                ).isChecked
            ) {
                findViewById<FrameLayout>(R.id.tipXieyi).visibility = View.VISIBLE
                return@setOnClickListener
            }
            val userId = AccountManager.userId
            if (userId == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            currentVipItem?.apply {
                lifecycleScope.launch {
                    val response = viewModel.startPay(this@OpeningMemberActivity, userId, this@apply, payWay)
                    if (response.isSuccess) {
                        iLog("支付成功")
                    } else {
                        iLog("支付失败")
                    }
                }
            }
        }
        // Applies the initial payWay. Alipay being the default hides the WeChat option until a
        // card other than the first is chosen.
        when (payWay) {
            PayType.ali -> {
                findViewById<LinearLayoutCompat>(R.id.wxWay).visibility = View.GONE
                findViewById<LinearLayoutCompat>(R.id.aliWay).isSelected = true
            }

            PayType.wx -> {
                findViewById<LinearLayoutCompat>(R.id.wxWay).isSelected = true
            }

            else -> {}
        }

        // The two payment rows are kept mutually exclusive; each click sets payWay to match.
        findViewById<LinearLayoutCompat>(R.id.aliWay).setOnClickListener {
            payWay = PayType.ali
            findViewById<LinearLayoutCompat>(R.id.aliWay).isSelected = true
            findViewById<LinearLayoutCompat>(R.id.wxWay).isSelected = !findViewById<LinearLayoutCompat>(R.id.aliWay).isSelected
        }
        findViewById<LinearLayoutCompat>(R.id.wxWay).setOnClickListener {
            payWay = PayType.wx
            findViewById<LinearLayoutCompat>(R.id.aliWay).isSelected = false
            findViewById<LinearLayoutCompat>(R.id.wxWay).isSelected = !findViewById<LinearLayoutCompat>(R.id.aliWay).isSelected
        }
    }

    /**
     * Initialized at construction, so it is already set when onCreate calls initListener.
     */
    var payWay = PayType.ali

    /**
     * The first call only shows stayDialog. Later calls open the home screen and then close this
     * activity.
     */
    override fun finish() {
        if (isFirst) {
            isFirst = false
            stayDialog.show()
            return
        }
        startActivity(Intent().setClassName(this, ActivityList.HomeActivity.className))
        super.finish()
    }

    /**
     * Routes back presses through the retention and home-redirect logic.
     */
    override fun onBackPressed() {
        finish()
    }
}
