package app.text

/** The ranges of input between the delimiters that getNextMatch finds, walked by DelimitedRangeIterator. */
internal class DelimitedRangesSequence(
    val input: CharSequence,
    val getNextMatch: (Any?, Any?) -> Any?
) : Sequence<IntRange> {
    override fun iterator(): Iterator<IntRange> = DelimitedRangeIterator(this)
}

/** Splits text at each of the delimiters. */
fun split(text: CharSequence, delimiters: CharArray): List<String> =
    DelimitedRangesSequence(text, ProviderFunction(0, delimiters)).map { text.substring(it) }.toList()

fun startsWith(text: String, prefix: String): Boolean = text.startsWith(prefix)
