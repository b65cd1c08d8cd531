/*
 * Retrofit interface whose single GET returns an RxJava Observable of ApplicationPath.
 */
package com.elmemex.cleaning.file

import io.reactivex.Observable
import retrofit2.http.GET

interface IGarbageFileApi {
    @GET("/ytkapplicaton/angetClearCatalog")
    fun getAppGarbagePath(): Observable<ApplicationPath>
}
