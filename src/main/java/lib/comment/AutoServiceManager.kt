/*
 * Finds vivo and toutiao event implementations through ServiceLoader and caches each by its
 * interface class. The vivo instance is initialized inside an OAID callback, keyed by the OAID's
 * MD5 or, when none arrives, the UMID string.
 */
package lib.comment

import android.app.Application
import com.elmemex.base.util.toMd5
import com.umeng.commonsdk.UMConfigure
import lib.comment.toutiao.ToutiaoEvent
import lib.comment.vivo.IdType
import lib.comment.vivo.UserId
import lib.comment.vivo.VivoEvent
import java.util.ServiceLoader
import java.util.WeakHashMap

object AutoServiceManager {
    private val weakHashMap = WeakHashMap<Class<*>, Any?>()
    val vivo: VivoEvent?
        get() = getInstance(VivoEvent::class.java) as? VivoEvent
    val toutiao: ToutiaoEvent?
        get() = getInstance(ToutiaoEvent::class.java) as? ToutiaoEvent

    fun initVivo(application: Application) {
        // With no vivo provider, the OAID is never requested.
        vivo?.let { vivo ->
            UMConfigure.getOaid(application) { oaid ->
                if (oaid == null) {
                    vivo.init(application, UserId(IdType.OTHER, UMConfigure.getUMIDString(application)))
                } else {
                    vivo.init(application, UserId(IdType.OAID_MD5, toMd5(oaid)))
                }
            }
        }
    }

    private fun getInstance(clazz: Class<*>): Any? {
        var result = weakHashMap[clazz]
        // A cached null looks like a miss, so a missing provider is searched again on every
        // access.
        if (result == null) {
            // Only the first provider found is used.
            result = ServiceLoader.load(clazz).toList().firstOrNull()
            weakHashMap[clazz] = result
        }
        return result
    }

}
