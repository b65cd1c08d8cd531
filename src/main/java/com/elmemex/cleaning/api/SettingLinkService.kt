/*
 * Retrofit endpoint that returns a SettingLinkConfig as an RxJava Observable, queried by package
 * name, channel and version.
 */
package com.elmemex.cleaning.api

import com.elmemex.cleaning.bean.SettingLinkConfig

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface SettingLinkService{
    @GET("/ytkapplicaton/angetTuiJianList")
    fun getSettingConfig(@Query("name") packName: String, @Query("channel") channel: String, @Query("version") version: String): Observable<SettingLinkConfig>
}
