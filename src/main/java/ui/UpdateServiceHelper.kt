package ui

import com.albevo.wave_iptv.UpdateService

/** Helper the update service keeps for its guide refresh. */
class UpdateServiceHelper(val service: UpdateService)
