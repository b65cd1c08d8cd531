package com.elmemex.ad.manager

import android.app.Activity
import android.view.ViewGroup

/**
 * The ad of a page, shown in its containers. Shows nothing yet: the ad layer comes with its own issue.
 */
class AdController private constructor(private val builder: Builder) {

    fun show() {}

    fun destroy() {}

    class Builder(private val activity: Activity, private var page: String? = null) {
        private var container: ViewGroup? = null
        private var bannerContainer: ViewGroup? = null

        fun setPage(page: String) = apply { this.page = page }

        fun setContainer(container: ViewGroup) = apply { this.container = container }

        fun setBannerContainer(bannerContainer: ViewGroup) = apply { this.bannerContainer = bannerContainer }

        fun create() = AdController(this)
    }
}
