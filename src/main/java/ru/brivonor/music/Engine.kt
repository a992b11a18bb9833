package ru.brivonor.music

import android.content.Context
import app.music.Equalizer
import app.music.PlaybackInfo
import app.music.Song

/**
 * Facade over the native audio engine in libmusic. Kotlin feeds the queue and reads
 * the state snapshot; the engine owns playback position, shuffle and repeat.
 */
object Engine {
    /**
     * The native library loads when Engine is first touched, before any external call can run.
     */
    init { System.loadLibrary("music") }
    private external fun nInit(dataDir: String)
    private external fun nSetQueue(
        titles: Array<String?>,
        durations: LongArray,
        startIndex: Int,
        autoPlay: Boolean
    )
    external fun nPlayAt(index: Int)
    external fun nToggle()
    external fun nPlay()
    external fun nPause()
    external fun nNext()
    external fun nPrevious()
    external fun nSeek(positionMs: Long)
    private external fun nState(out: LongArray)
    private external fun nFrequencies(): FloatArray
    private external fun nPresets(): Array<String>
    private external fun nPresetGains(index: Int): FloatArray
    // Value layout: 0=enabled, 1..10=bands, 11=adaptive, 12=preamp.
    private external fun nSetEq(values: FloatArray, persist: Boolean)
    // Returns the same 13-value layout as nSetEq.
    private external fun nEq(): FloatArray
    private external fun nStop()
    // Shuffle and repeat are engine-managed; the result is read back from state().
    external fun nSetShuffle(on: Boolean)
    external fun nSetRepeatOne(on: Boolean)
    external fun nError(): String
    private external fun nIsNewer(offered: String, installed: String): Boolean

    fun isNewer(offered: String, installed: String): Boolean = nIsNewer(offered, installed)

    fun presetGains(index: Int): FloatArray = nPresetGains(index)

    @Volatile private var started = false

    // One JNI call fills 11 longs:
    // 0 currentIndex, 1 isPlaying, 2 hasNext, 3 position, 4 duration, 5 buffering,
    // 6 shuffle, 7 repeatOne, 8 queueChanged, 9 errorCount, 10 queueVersion.
    private val buf = LongArray(11)

    // Current playback queue. Position is owned by the engine; queue contents are still
    // owned by Kotlin, and keeping the list here gives `current()` the song metadata UI needs.
    @Volatile var queue: List<Song> = emptyList()
        private set

    /**
     * These are read from the engine once, on first use, and then cached.
     */
    val frequencies: FloatArray by lazy { nFrequencies() }
    val presets: Array<String> by lazy { nPresets() }

    fun start(context: Context) {
        // Only the first call reaches nInit; later calls return at once.
        if (started) return
        started = true
        val filesDir = context.filesDir
        nInit(filesDir.absolutePath)
    }

    fun setQueue(songs: List<Song>, startIndex: Int, autoPlay: Boolean = true) {
        // This is stored before the native call so that current() maps the engine's index onto
        // this exact list.
        queue = songs
        // Flattened as six strings per song: source, title, artist, album, art, id.
        val titles = arrayOfNulls<String>(songs.size * 6)
        songs.forEachIndexed { i, s ->
            titles[i * 6 + 0] = s.source
            titles[i * 6 + 1] = s.title
            titles[i * 6 + 2] = s.artist
            titles[i * 6 + 3] = s.album
            titles[i * 6 + 4] = s.art
            titles[i * 6 + 5] = s.id
        }
        // There is one duration per song, in the same order as the string groups.
        val durations = LongArray(songs.size) { songs[it].durationMs }
        nSetQueue(titles, durations, startIndex, autoPlay)
    }

    /**
     * All calls share buf, so this lock keeps one caller's snapshot from being overwritten by
     * another's.
     */
    @Synchronized
    fun state(): PlaybackInfo {
        nState(buf)
        return PlaybackInfo(
            index = buf[0].toInt(),
            playing = buf[1] != 0L,
            hasNext = buf[2] != 0L,
            position = buf[3],
            duration = buf[4],
            buffering = buf[5] != 0L,
            shuffle = buf[6] != 0L,
            repeatOne = buf[7] != 0L,
            queueChanged = buf[8] != 0L,
            errorId = buf[9],
            version = buf[10]
        )
    }

    /** Current song, or null when the engine's index is outside the queue. */
    fun current(): Song? = queue.getOrNull(state().index)

    fun stop() {
        // Clearing the queue makes current() return null after stopping.
        queue = emptyList()
        nStop()
    }

    fun eq(): Equalizer {
        val io = nEq()
        // Flags travel as floats, and any value above 0.5 reads as true.
        return Equalizer(
            enabled = io[0] > 0.5f,
            bands = io.copyOfRange(1, 11),
            adaptive = io[11] > 0.5f,
            preamp = io[12]
        )
    }

    fun setEq(eq: Equalizer, persist: Boolean) {
        val io = FloatArray(13)
        io[0] = if (eq.enabled) 1f else 0f
        // Bands fill slots 1 to 10; slots 11 and 12 are written after this copy.
        eq.bands.copyInto(io, 1)
        io[11] = if (eq.adaptive) 1f else 0f
        io[12] = eq.preamp
        nSetEq(io, persist)
    }
}
