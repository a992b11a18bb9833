package app.music

/** One snapshot of the engine's playback state, as Engine.state() reads it from its 11 slots. */
class PlaybackInfo(
    @JvmField val index: Int,
    @JvmField val playing: Boolean,
    @JvmField val hasNext: Boolean,
    @JvmField val position: Long,
    @JvmField val duration: Long,
    @JvmField val buffering: Boolean,
    @JvmField val shuffle: Boolean,
    @JvmField val repeatOne: Boolean,
    @JvmField val queueChanged: Boolean,
    @JvmField val errorId: Long,
    @JvmField val version: Long
)
