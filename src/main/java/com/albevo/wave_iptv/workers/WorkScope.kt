package com.albevo.wave_iptv.workers

/** What a scheduled update run covers: the content lists, or the guide alone. */
enum class WorkScope {
    CONTENT,
    EPG
}
