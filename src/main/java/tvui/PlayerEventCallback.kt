package tvui

import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** The live player's event callback (kind 1), held for the activity's lifetime. */
class PlayerEventCallback(val activity: VideoPlayerActivity_TV, val kind: Int)
