/*
 * Holds ad configuration: a nested block of ad unit keys that default to ADConstants values, plus
 * one TypeBean slot per app screen. Every property is a mutable nullable var with a default, so an
 * instance can be built with no arguments and then filled field by field.
 */
package com.elmemex.base.bean.ad

class AdPage {

    /**广告id
     */
    class Advertisement_ {
        /**
         * Each key starts as the matching ADConstants value, so a fresh instance keeps those
         * defaults until a field is reassigned; the nullable types allow a key to be set to null.
         */
        var kTouTiaoAppKey: String? = ADConstants.kTouTiaoAppKey
        var kTouTiaoKaiPing: String? = ADConstants.kTouTiaoKaiPing
        var kTouTiaoBannerKey: String? = ADConstants.kTouTiaoBannerKey
        var kTouTiaoChaPingKey: String? = ADConstants.kTouTiaoChaPingKey
        var kTouTiaoJiLiKey: String? = ADConstants.kTouTiaoJiLiKey
        var kTouTiaoSeniorKey: String? = ADConstants.kTouTiaoSeniorKey
        var kGDTMobSDKAppKey: String? = ADConstants.kGDTMobSDKAppKey
        var kGDTMobSDKChaPingKey: String? = ADConstants.kGDTMobSDKChaPingKey
        var kGDTMobSDKKaiPingKey: String? = ADConstants.kGDTMobSDKKaiPingKey
        var kGDTMobSDKBannerKey: String? = ADConstants.kGDTMobSDKBannerKey
        var kGDTMobSDKNativeKey: String? = ADConstants.kGDTMobSDKNativeKey
        var kGDTMobSDKJiLiKey: String? = ADConstants.kGDTMobSDKJiLiKey
    }

    /**
     * Starts null, unlike the keys inside Advertisement_, so readers must handle a missing block
     * instead of relying on ADConstants defaults.
     */
    var Advertisement: Advertisement_? = null
    //启动页面-----------------------------------------------------------------------------------
    var start_page: TypeBean? = null
    //查看详情-----------------------------------------------------------------------------------
    var see_detail: TypeBean? = null
    //清理完成-----------------------------------------------------------------------------------
    var clean_finished: TypeBean? = null
    //首页---------------------------------------------------------------------------------------
    var home_page: TypeBean? = null
    //常用第一页---------------------------------------------------------------------------------
    var commonly_used_page: TypeBean? = null
    //我的页面-----------------------------------------------------------------------------------
    var my_page: TypeBean? = null
    //常用第二页---------------------------------------------------------------------------------
    var commonly_used_page_second_level: TypeBean? = null
    //视频管理-----------------------------------------------------------------------------------
    var video_management: TypeBean? = null
    //退出页面-----------------------------------------------------------------------------------
    var exit_page: TypeBean? = null
    //设置页面-----------------------------------------------------------------------------------
    var setting_page: TypeBean? = null


}
