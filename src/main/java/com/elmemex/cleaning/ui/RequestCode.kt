/*
 * Distinct request codes for the overlay and usage-access permission screens.
 */
package com.elmemex.cleaning.ui

val MANAGE_OVERLAY_PERMISSION_CODE = 101
val USAGE_ACCESS_SETTINGS_PERMISSION_CODE = 102
