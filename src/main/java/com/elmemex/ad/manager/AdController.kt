package com.elmemex.ad.manager

import android.app.Activity
import android.view.ViewGroup

/**
 * Minimal ad controller with only the members the photo and video screens call; it shows nothing
 * yet. The ad layer (issue 9) completes it.
 */
class AdController private constructor(val page: String?, val container: ViewGroup?, val bannerContainer: ViewGroup?) {

    fun show() {}

    fun destroy() {}

    class Builder(val activity: Activity, private var page: String? = null) {
        private var container: ViewGroup? = null
        private var bannerContainer: ViewGroup? = null

        fun setPage(page: String) = apply { this.page = page }
        fun setContainer(container: ViewGroup?) = apply { this.container = container }
        fun setBannerContainer(container: ViewGroup?) = apply { bannerContainer = container }
        fun create() = AdController(page, container, bannerContainer)
    }
}
