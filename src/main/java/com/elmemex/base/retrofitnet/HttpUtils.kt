/*
 * Builds Retrofit services for the config server with Gson conversion and RxJava 2 call adapters.
 */
package com.elmemex.base.retrofitnet

import com.elmemex.base.BaseConstant
import com.elmemex.base.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtils {

    /**
     * A Retrofit service on the config server (R.string.feisu_config_url).
     */
    fun <T> setServiceForFeisuConfig(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(BaseConstant.application.getString(R.string.feisu_config_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(service)
}
