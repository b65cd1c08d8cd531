/*
 * Wraps the Data payload, which may be null, that IGarbageFileApi returns.
 */
package com.elmemex.cleaning.file

class ApplicationPath {
    var data: Data? = null
}
