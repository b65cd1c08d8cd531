/*
 * Singleton object that declares no members and holds no state.
 */
package com.elmemex.cleaning.file_manager

object PathFileManager {
}
