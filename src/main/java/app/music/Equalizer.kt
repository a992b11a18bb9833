package app.music

/** The engine's equalizer settings; the equalizer screen changes them in place. */
class Equalizer(
    @JvmField var enabled: Boolean,
    @JvmField var bands: FloatArray,
    @JvmField var adaptive: Boolean,
    @JvmField var preamp: Float
)
