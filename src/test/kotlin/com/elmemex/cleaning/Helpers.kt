package com.elmemex.cleaning

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.UserInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

/** Runs the main looper until the condition holds (work ends on other threads); fails after 10 s. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is checked before each idle, so a condition that never holds fails as "timed
    // out" instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Gives other threads time between idles.
        Thread.sleep(5)
    }
}

/** A file on the storage, modified in the given month. */
fun file(path: String, year: Int = 2020, month: Int = 2) = File(Environment.getExternalStorageDirectory(), path).apply {
    parentFile!!.mkdirs()
    writeText("data")
    // The default is 5 March 2020; Calendar months start at 0.
    setLastModified(Calendar.getInstance().apply { set(year, month, 5) }.timeInMillis)
}

/** A picture on the storage: a horizontal grey ramp, rising or falling, with a little noise. */
fun picture(path: String, rising: Boolean, noise: Int) = File(Environment.getExternalStorageDirectory(), path).apply {
    parentFile!!.mkdirs()
    val image = BufferedImage(90, 80, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 90) for (y in 0 until 80) {
        // Ramp x * 2 (0 to 178) plus a noise term from 0 to noise; e.g. rising, x = 10, noise 0
        // gives 20.
        val v = ((if (rising) x else 89 - x) * 2 + (x * y * 7 + noise) % (noise + 1)).coerceIn(0, 255)
        // v * 0x10101 puts v in red, green and blue, giving grey.
        image.setRGB(x, y, v * 0x10101)
    }
    ImageIO.write(image, "png", this)
}

/** Lays the list out and returns the row at position. */
fun RecyclerView.row(position: Int): View {
    // The large exact height lays out every row of a short list; a row that falls past 20000 px
    // has no holder and fails the !!.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Installs a package, version 2.0, whose APK on the storage is [size] bytes. */
fun install(pkg: String, label: String = pkg, size: Int = 0, flags: Int = 0) {
    val apk = File(Environment.getExternalStorageDirectory(), "apps/$pkg.apk")
    apk.parentFile!!.mkdirs()
    // The APK length equals size; all bytes are zero.
    apk.writeBytes(ByteArray(size))
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        versionName = "2.0"
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path; this.flags = flags
        }
    })
}

/** Signs in a user who is VIP for years to come. */
fun signInVip() {
    // A close time far ahead keeps the user VIP whenever the tests run.
    AccountManager.userInfoData.value = Gson().fromJson("""{"user_id":7,"vip_close_time":"2999-01-01 00:00:00"}""", UserInfo::class.java)
}

/** Presses the positive button of the latest dialog (androidx or platform AlertDialog). */
fun confirmDialog() {
    // A dialog of any other type fails the cast.
    val dialog = ShadowDialog.getLatestDialog()
    (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        ?: (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** FileProvider keeps the first test's storage roots; each test has its own. */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
