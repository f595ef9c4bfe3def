package app

import android.os.Binder
import com.albevo.wave_iptv.UpdateService

/** The local binder UpdateService hands to the screens that bind it: it gives them the service. */
class UpdateBinder(val service: UpdateService) : Binder()
