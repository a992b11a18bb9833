package app.music

import android.os.Handler
import android.os.Looper
import java.util.function.Consumer
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** HTTP client for the music JSON API. Network calls run off the UI thread on a small pool. */
object ApiClient {
    @JvmField
    val executor: ExecutorService = Executors.newFixedThreadPool(3)
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    interface ResultCallback {
        fun onResult(songs: List<Song>, error: String?)
    }

    /** The API's host: requests go to its /api, and relative URLs resolve against it. */
    @JvmField
    @Volatile
    var host: String = "https://v.music.example"

    /** Device id sent as X-Device-Id on every request when it is not empty. */
    @JvmField
    @Volatile
    var deviceId: String = ""

    /** Resolve a possibly-relative server path to an absolute URL. */
    @JvmStatic
    fun absoluteUrl(raw: String): String {
        // optString yields the text "null" for a JSON null, so that and an empty string both mean
        // no URL.
        if (raw.isEmpty() || raw == "null") return ""
        return when {
            raw.startsWith("http") -> raw
            raw.startsWith("/") -> "$host$raw"
            else -> "$host/$raw"
        }
    }

    @JvmStatic
    fun fetchAsync(sort: String, genre: String, callback: ResultCallback) {
        executor.execute {
            try {
                var q = "sort=${URLEncoder.encode(sort, "UTF-8")}"
                // The genre is sent under both "genre" and "genres"; an empty genre or "Все" sends
                // no genre filter.
                if (genre.isNotEmpty() && genre != "Все") q += "&genre=${URLEncoder.encode(genre, "UTF-8")}&genres=${URLEncoder.encode(genre, "UTF-8")}"
                // A non-2xx status or a body that is not a JSON array throws here and reaches the
                // callback as an empty list plus a message.
                val array = request("/music?$q", "GET").let { JSONArray(it) }
                val songs = parseSongs(array)
                // The callback runs exactly once per call, always on the main thread.
                mainHandler.post { callback.onResult(songs, null) }
            } catch (e: Exception) {
                mainHandler.post { callback.onResult(emptyList(), e.message ?: "error") }
            }
        }
    }

    /** Loads the server's list for a sort order, of one genre when genre is not null; the callback gets it on the main thread. */
    @JvmStatic
    fun loadList(sort: String, genre: String?, callback: Consumer<Any?>) {
        executor.execute(UiTask(FetchRequest(genre, sort), callback, 0))
    }

    /** Runs one blocking HTTP request against the API and returns the body; throws IOException on a non-2xx status. */
    @JvmStatic
    fun request(path: String, method: String): String {
        val conn = URL("$host/api$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        if (deviceId.isNotEmpty()) conn.setRequestProperty("X-Device-Id", deviceId)
        if (method == "POST") {
            conn.doOutput = true
            // POST sends an empty body; the stream is opened and closed without writing.
            conn.outputStream.close()
        }
        return try {
            val code = conn.responseCode
            // A failed response's body is read but discarded; only the status code goes into the
            // exception.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IOException("HTTP $code")
            body
        } finally {
            conn.disconnect()
        }
    }

    @JvmStatic
    fun parseSongs(array: JSONArray?): List<Song> {
        if (array == null) return emptyList()
        val out = ArrayList<Song>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val o = array.optJSONObject(i) ?: continue
            val src = absoluteUrl(o.optString("audioUrl"))
            val genre = o.optString("genre").let { if (it == "null") "" else it }
            out.add(
                Song(
                    src,
                    o.optString("title"),
                    o.optString("composerName"),
                    genre,
                    absoluteUrl(o.optString("coverUrl")),
                    o.optString("id"),
                    o.optLong("durationMs"),
                    o.optString("composerId"),
                    true,
                    absoluteUrl(o.optString("coverTallUrl")),
                )
            )
        }
        // Songs without a usable audio URL are dropped, so the result can be shorter than the
        // array.
        return out.filter { it.source.isNotEmpty() }
    }

}
