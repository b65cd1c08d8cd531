package com.elmemex.cleaning.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the app pages of one host: the search keyword and whether the user came back from the
 * usage-access settings.
 */
class AppViewModel : ViewModel() {
    val keyword = MutableLiveData<String>()
    private val toPermission = MutableLiveData<Boolean>()

    fun isToPermission() = toPermission
}
