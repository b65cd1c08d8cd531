/*
 * Small helpers: info and error logs tagged with the caller's class name, short toasts, MD5 as
 * lowercase hex, and a dialog preset with a layout.
 */
package com.elmemex.base.util

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.annotation.LayoutRes
import java.security.MessageDigest

fun Any.iLog(msg: String, tag: String = javaClass.simpleName) {
    Log.i(tag, msg)
}

/**
 * Named iLogOf on the JVM because the extension above compiles to the same Java signature.
 */
@JvmName("iLogOf")
fun iLog(obj: Any, msg: String, tag: String = obj.javaClass.simpleName) {
    Log.i(tag, msg)
}

fun Any.eLog(msg: String, tag: String = javaClass.simpleName) {
    Log.e(tag, msg)
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastOn")
fun toast(context: Context, msg: String) = context.toast(msg)

fun toMd5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * A dialog showing the layout; the caller sets its window and shows it.
 */
fun createDialog(context: Context, @LayoutRes layout: Int): Dialog = Dialog(context).apply { setContentView(layout) }
