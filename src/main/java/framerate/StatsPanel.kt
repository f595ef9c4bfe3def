package framerate

import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** The live player's statistics panel, made on first use (ensureStatsPanel) and kept. */
class StatsPanel(val activity: VideoPlayerActivity_TV)
