package com.elmemex.cleaning

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.base.AgreementActivity
import com.elmemex.cleaning.presenter.HomeActivity2P
import com.elmemex.cleaning.ui.activity.HomeActivity2
import com.elmemex.cleaning.ui.activity.SpActivity
import com.norritra.ServerTest
import kotlinx.android.synthetic.main.act_home_clean2.*
import kotlinx.android.synthetic.main.base_activity_agreement.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command (README): runs the app from its launcher as a user would, with the server
 * stand-in up, and prints what the home screen shows. Not a test of its own: surefire's default
 * includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : ServerTest() {

    /**
     * Visible, non-blank text in depth-first order; a hidden group hides its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so no permission request stops the walk to home.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) // the user allows storage
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(SpActivity::class.java, intent).setup().get()
        // Each screen is built from the intent the previous one started; a screen that starts
        // nothing makes waitFor time out after 10 s.
        while (activity !is HomeActivity2) {
            println("screen: ${activity.javaClass.simpleName}")
            if (activity is AgreementActivity) activity.agree.performClick() // the user accepts
            // Idling in 100 ms steps lets delayed starts fire; peek leaves the intent for
            // nextStartedActivity below.
            waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(app).peekNextStartedActivity() != null }
            intent = shadowOf(app).nextStartedActivity
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, intent).setup().get()
        }
        // Printing waits for HomeActivity2P to report its scan complete.
        waitFor { HomeActivity2P.isComplete }
        println("screen: HomeActivity2")
        println("tabs: " + (0 until activity.tableLayout.tabCount).map { activity.tableLayout.getTabAt(it)!!.text }.joinToString(" | "))
        // Only the first two fragments are printed.
        HomeActivity2.FragmentView.values().take(2).forEach {
            println("${it.name}: " + texts(it.fragment.requireView()).joinToString(" | "))
        }
    }
}
