package com.albevo.wave_iptv.workers

/** Outcome of one content step of UpdateEngine.runContentUpdate, from its return code. */
object UpdateTypeResult {
    enum class Status { SUCCESS, COMPLETED, RETRY_REQUIRED, CRITICAL_ERROR }

    /** 1 next type, 2 whole update done, 3 retry later, anything else a critical error. */
    @JvmStatic
    fun of(code: Int): Status = when (code) {
        1 -> Status.SUCCESS
        2 -> Status.COMPLETED
        3 -> Status.RETRY_REQUIRED
        else -> Status.CRITICAL_ERROR
    }
}
