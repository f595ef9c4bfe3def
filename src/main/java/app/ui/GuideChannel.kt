package app.ui

import com.albevo.wave_iptv.EPGEntity

/** What a guide schedule points at: its channel row and the stored programme. */
class GuideChannel(val channel: ChannelRow, val epg: EPGEntity)
