/*
 * Declares a Retrofit GET endpoint that returns ad configuration as an Observable of AdsConfig,
 * sent with name, channel and version query parameters, where only channel has no default.
 */
package com.elmemex.base.api

import com.elmemex.base.bean.ad.AdsConfig

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface AdService {
    @GET("/ytkapplicaton/anlajiqinglidashiMaster")
    fun getADConfig(
            @Query("name") name: String = "com.twx.ljqlds",
            @Query("channel") channel: String,
            @Query("version") version: String = "1.3"
    ): Observable<AdsConfig>
}
