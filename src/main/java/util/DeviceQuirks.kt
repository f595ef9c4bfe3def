package util

import android.content.Context
import android.os.Build

/** Device checks for the live TV player. */
object DeviceQuirks {
    /**
     * Moving a playing decoder to another surface needs MediaCodec.setOutputSurface (Android 6);
     * older devices must rebuild the player on a surface switch instead of handing it over.
     */
    @JvmStatic
    fun needsSurfaceSwitchWorkaround(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
}
