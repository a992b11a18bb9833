/*
 * Splits a string into the ranges between the delimiter matches found by getNextMatch, computing
 * each range lazily in hasNext or next. nextState records whether a computed item is waiting, so
 * repeated hasNext calls don't advance the search.
 */
package app.text

/**
 * Range iterator on delimited strings.
 */
internal class DelimitedRangeIterator(
    private val input: DelimitedRangesSequence
) : Iterator<IntRange> {
    private var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
    private var nextItem: IntRange? = null
    private var currentStartIndex: Int = 0.coerceIn(0, input.input.length)
    private var nextSearchIndex: Int = currentStartIndex

    private fun calculateNext() {
        // A negative search index means the last range, which runs to the end of the string, has
        // already been returned.
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
        } else {
            // Reached after an empty match at the very end pushed the search past the length.
            if (nextSearchIndex > input.input.length) {
                nextItem = IntRange(currentStartIndex, input.input.lastIndex)
                nextSearchIndex = -1
            } else {
                @Suppress("UNCHECKED_CAST")
                val match = input.getNextMatch.invoke(input.input, nextSearchIndex) as Pair<Int, Int>?
                if (match == null) {
                    nextItem = IntRange(currentStartIndex, input.input.lastIndex)
                    nextSearchIndex = -1
                } else {
                    // For "a,b" split on a comma, the match (1, 1) gives 0..0 and the search
                    // resumes at 2, where no match gives 2..2. Empty input yields a single empty
                    // range, 0..-1.
                    val (index, length) = match
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length
                    // If match was empty, increase by one to skip over it on the next iteration.
                    nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                }
            }
            nextState = 1
        }
    }

    override fun next(): IntRange {
        if (nextState == -1) calculateNext()
        if (nextState == 0) throw java.util.NoSuchElementException()
        val result = nextItem!!
        nextItem = null
        nextState = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) calculateNext()
        return nextState == 1
    }
}
