package app.music

/** A newer release offered by the server's update check. */
class UpdateInfo(
    @JvmField val version: String,
    @JvmField val apkUrl: String,
    @JvmField val pageUrl: String,
    @JvmField val notes: String,
    @JvmField val mandatory: Boolean
)
