/*
 * Drives the two app-list pages inside a bare host activity, using Robolectric's package manager,
 * usage stats and broadcasts. The name page is expected to list the non-system test apps sorted by
 * label regardless of case, follow package added and removed broadcasts, and start an uninstall
 * for the chosen app. The space page first shows a no-permission view, opens usage-access settings
 * together with GuideActivity, and after returning lists only apps with foreground time. Both
 * pages keep a choice count on the clean button, and an app hidden by the keyword filter loses its
 * tick.
 */
package com.elmemex.cleaning.ui

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.R as BaseR
import com.elmemex.cleaning.R
import com.elmemex.cleaning.install
import com.elmemex.cleaning.row
import com.elmemex.cleaning.waitFor
import com.elmemex.cleaning.ui.activity.GuideActivity
import com.elmemex.cleaning.ui.fragment.AbstractAppFragment
import com.elmemex.cleaning.ui.fragment.NameSortAppFragment
import com.elmemex.cleaning.ui.fragment.UseSpaceSortAppFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The test's own host for the app pages. */
class AppHost : FragmentActivity()

@RunWith(RobolectricTestRunner::class)
class AppSortTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built with setup(), so the host is created, started and resumed before any page is added;
     * each test gets a new instance and so a new host.
     */
    private val host = Robolectric.buildActivity(AppHost::class.java).setup().get()

    /**
     * Adds a yearly usage entry for pkg with the given foreground time, last used one second ago;
     * com.t.unused gets 0 and is expected to be left out of the space page.
     */
    private fun used(pkg: String, foreground: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addUsageStats(UsageStatsManager.INTERVAL_YEARLY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(1).setLastTimeStamp(2).setTotalTimeInForeground(foreground)
            .setLastTimeUsed(System.currentTimeMillis() - 1000).build())

    /**
     * commitNow adds the page at once, so its view exists when this returns.
     */
    private fun show(f: AbstractAppFragment) = f.also {
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * Only packages starting with com.t. are kept, so the app under test and any other installed
     * package do not change the counts; waitFor polls until n labels are shown, then the list is
     * read again.
     */
    private fun labels(f: AbstractAppFragment, n: Int): List<String> {
        fun list() = f.appAdapter.listData.filter { it.packageName!!.startsWith("com.t.") }.map { it.label }
        waitFor { list().size == n }
        return list()
    }

    private fun AbstractAppFragment.rows() = requireView().requireViewById<RecyclerView>(R.id.recyclerView)

    private fun cleanText(f: AbstractAppFragment) = f.requireView().requireViewById<Button>(R.id.clean).text.toString()

    @Test
    fun namePageSortsUserAppsByLabelAndUninstallsTheChosen() {
        install("com.t.b", "beta", 1000)
        install("com.t.a", "Alpha", 3000)
        install("com.t.c", "cat", 2000)
        install("com.t.s", "system", 10, ApplicationInfo.FLAG_SYSTEM)
        val f = show(NameSortAppFragment())
        // Alpha before beta shows case is ignored; the system app matches the prefix but is left
        // out because of FLAG_SYSTEM.
        assertEquals(listOf("Alpha", "beta", "cat"), labels(f, 3))

        install("com.t.e", "Bee", 10)
        // The new package is announced by the same broadcast the system sends; Bee lands between
        // Alpha and beta because "bee" precedes "beta" once case is ignored.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.t.e")))
        assertEquals(listOf("Alpha", "Bee", "beta", "cat"), labels(f, 4))

        // Row 0 is Alpha, installed with 3000, which the button shows as 3.00 kB: a base of 1000
        // here, unlike getSizeString's 1024.
        f.rows().row(0).requireViewById<View>(R.id.appChoose).performClick()
        assertEquals("卸载 1 个 (3.00 kB)", cleanText(f))
        f.requireView().requireViewById<Button>(R.id.clean).performClick()
        // The clean button starts an activity whose data is the chosen app's package URI.
        assertEquals("package:com.t.a", shadowOf(host).nextStartedActivity.dataString)

        // Deleting through the shadow and then broadcasting PACKAGE_REMOVED mirrors a finished
        // uninstall; the list drops Alpha and, with nothing chosen, the button returns to its bare
        // label.
        shadowOf(app.packageManager).deletePackage("com.t.a")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.t.a")))
        assertEquals(listOf("Bee", "beta", "cat"), labels(f, 3))
        assertEquals("卸载", cleanText(f))
    }

    @Test
    fun spacePageAsksForUsageAccessThenListsUsedAppsBySize() {
        install("com.t.big", "big", 3000)
        install("com.t.small", "small", 1000)
        install("com.t.mid", "mid", 2000)
        install("com.t.unused", "unused", 5000)
        val f = show(UseSpaceSortAppFragment())
        val switcher = f.requireView().requireViewById<ViewSwitcher>(R.id.viewSwitcher)
        // Without usage access the switcher shows the no-permission view.
        assertEquals(R.id.notPermissionView, switcher.currentView.id)

        // Clicks the open button, confirms the dialog, and expects two activities started for
        // result, usage-access settings and GuideActivity, in either order; it returns the
        // settings intent so a result can be delivered to it.
        fun askAccess(): Intent {
            f.requireView().requireViewById<View>(R.id.gotoOpen).performClick()
            ShadowDialog.getLatestDialog().requireViewById<View>(BaseR.id.dialogPositive).performClick()
            val started = List(2) { shadowOf(host).nextStartedActivityForResult.intent }
            val settings = started.single { it.action == Settings.ACTION_USAGE_ACCESS_SETTINGS }
            assertEquals(GuideActivity::class.java.name, started.single { it != settings }.component!!.className)
            return settings
        }
        // back without access: still asking; back again with it: the list
        shadowOf(host).receiveResult(askAccess(), 0, null)
        // Result code 0 is RESULT_CANCELED; with no usage data yet the page stays on the
        // no-permission view.
        assertEquals(R.id.notPermissionView, switcher.currentView.id)
        val settings = askAccess()
        used("com.t.big", 10); used("com.t.small", 3); used("com.t.mid", 5); used("com.t.unused", 0)
        // The same cancelled code now leads to the list, so the page must check usage access again
        // on return rather than rely on the code.
        shadowOf(host).receiveResult(settings, 0, null)
        // big, mid, small is the order both of the sizes given to install (3000, 2000, 1000) and
        // of the foreground times (10, 5, 3); unused, with 0, is absent.
        assertEquals(listOf("big", "mid", "small"), labels(f, 3))
        assertEquals(R.id.recyclerView, switcher.currentView.id)

        // A chosen app hidden by the keyword is unticked as well as unchosen.
        f.rows().row(1).requireViewById<View>(R.id.appChoose).performClick()
        // Row 1 is mid, just ticked; the keyword big hides it.
        f.viewModel!!.keyword.value = "big"
        assertEquals(listOf("big"), labels(f, 1))
        f.viewModel!!.keyword.value = ""
        assertEquals(listOf("big", "mid", "small"), labels(f, 3))
        // After the keyword is cleared, mid is back at index 1 but unticked, and the button has no
        // count.
        assertEquals(false, f.appAdapter.listData[1].isCheck)
        assertEquals("卸载", cleanText(f))
    }
}
