package ui

import java.util.concurrent.ExecutorService

/** The live player's channel preload worker: its executor is shut down when the player closes. */
class ChannelPreloader(@JvmField val executor: ExecutorService?)
