package app.ui

/** Caches the logo URL of each channel's first programme when no logo is cached for it yet. */
class ChannelLogoCacheWriter(val programsByChannel: Map<String, List<ProgramGuideSchedule>>) {
    /**
     * Only the first programme of each channel is read; a cached logo is never overwritten, and
     * the timestamp is written only with a new logo.
     */
    suspend fun write() {
        for ((channelId, programs) in programsByChannel) {
            val firstProgram = programs.firstOrNull()
            val logoUrl = firstProgram?.channelLogoUrl
            if (logoUrl != null) {
                val logoCache = EpgCache.logoCache
                if (logoCache.get(channelId) == null) {
                    logoCache.put(channelId, logoUrl)
                    EpgCache.logoTimestamps.put(channelId, System.currentTimeMillis())
                }
            }
        }
    }
}
