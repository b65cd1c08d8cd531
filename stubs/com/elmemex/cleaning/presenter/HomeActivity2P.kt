package com.elmemex.cleaning.presenter

/**
 * TEMPORARY stand-in, not a library: the members of the home scan's presenter
 * (src/main/java/com/elmemex/cleaning/presenter/HomeActivity2P.kt, not yet in the build) that the
 * file screens read. Delete this file when the real one comes into the build (issue 10).
 */
class HomeActivity2P {
    companion object {
        var isComplete = false
            private set
    }

    enum class NextFileType {
        music, doc, bigFile
    }
}
