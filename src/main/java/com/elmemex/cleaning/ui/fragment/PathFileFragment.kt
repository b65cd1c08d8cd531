package com.elmemex.cleaning.ui.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * The other version's name of a QQAndWeFileFragment page in its list style: the files under paths.
 */
object PathFileFragment {
    fun getInstance(paths: Array<String>): Fragment = QQAndWeFileFragment().apply {
        arguments = Bundle().apply {
            putStringArrayList(QQAndWeFileFragment.PATH_KEY, arrayListOf(*paths))
            putInt(QQAndWeFileFragment.STYLE_KEY, QQAndWeFileFragment.STYLE_LIST)
        }
    }
}
