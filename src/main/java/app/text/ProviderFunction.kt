package app.text

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import com.brivonor.music.R
import ru.brivonor.music.PlaybackService
import ui.PromoFooter

internal class ProviderFunction(private val kind: Int, private val target: Any): (Any?, Any?) -> Any?, () -> Any? {
    /**
     * Returns (index, 1) for the first character of target found at or after start, or null if none
     * is found.
     */
    override fun invoke(text: Any?, start: Any?): Any? {
        val input = text as CharSequence
        val startIndex = start as Int
        val c = target as CharArray

        var index = -1
        // A single delimiter on a String uses indexOf directly instead of the loop.
        if (c.size == 1 && input is String) {
            index = input.indexOf(c[0], startIndex)
        } else {
            // A negative start is treated as 0. A start past the end finds nothing.
            when (val j = if (startIndex < 0) 0 else startIndex) {
                in 0..input.lastIndex -> {
                    for (i in j..input.lastIndex) {
                        if (input[i] in c) {
                            index = i
                            break
                        }
                    }
                }
            }
        }

        return when {
            index < 0 -> null
            else -> Pair(index, 1)
        }
    }

    /**
     * With kind 1, target must be a PlaybackService. Any other value needs a PromoFooter.
     */
    override fun invoke(): Any = when (kind) {
        1 -> (target as PlaybackService).getSystemService(Context.AUDIO_SERVICE) as AudioManager
        else -> BitmapFactory.decodeResource((target as PromoFooter).activity.resources, R.drawable.krug_icon)
    }
}
