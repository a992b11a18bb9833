/*
 * Downloads the update file into a part file, resuming with an HTTP Range request, then renames
 * the part file to the target. run skips the download when the target already holds data, clears
 * DownloadState.active and posts the file or the error message to the main thread. Progress is
 * posted there as well, at most once every 150 ms.
 */
package app.music

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadTask(
    private val target: File,
    private val partFile: File,
    private val request: UpdateInfo,
    private val onProgress: DownloadCallback,
    private val onComplete: DownloadCallback
) : Runnable {

    override fun run() {
        var err = ""
        var result: File? = target
        if (!target.exists() || target.length() <= 0) {
            val failure = download()
            if (failure != null) {
                err = failure
                result = null
            }
        }
        DownloadState.active = false
        DownloadState.mainHandler.post(BackgroundTask(onComplete, result, err, 2))
    }

    private fun download(): String? {
        try {
            // The part file's length is the resume offset, so bytes kept from a failed try are not
            // fetched again.
            var resume = if (partFile.exists()) partFile.length() else 0L
            val conn = (URL(ApiClient.absoluteUrl(request.apkUrl)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 60000
                if (resume > 0) setRequestProperty("Range", "bytes=$resume-")
            }
            val code = conn.responseCode
            // A server that ignores Range (a success other than 206) sends the whole file, so the
            // download restarts at 0. An error status keeps the part file for the next try.
            if (resume > 0 && code != 206 && code < 400) resume = 0L
            val remain = conn.contentLengthLong.coerceAtLeast(0L)
            // With 4 MB already on disk and a 206 reply carrying 6 MB, total is 10 MB. An unknown
            // length counts as 0, so total then equals resume.
            val total = resume + remain
            RandomAccessFile(partFile, "rw").use { raf ->
                raf.setLength(resume)
                raf.seek(resume)
                conn.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    var done = resume
                    var lastTick = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // lastTick starts at 0, so the first chunk always posts progress.
                        if (now - lastTick > 150) {
                            lastTick = now
                            DownloadState.mainHandler.post(ProgressUpdate(onProgress, done, total))
                        }
                    }
                }
            }
            conn.disconnect()
            // The size check runs only when a total is known.
            if (total > 0 && partFile.length() != total) return "файл скачался не целиком"
            if (!partFile.renameTo(target)) return "не удалось сохранить файл"
            return null
        } catch (e: Exception) {
            return "нет связи — докачаем при следующей попытке"
        }
    }
}
