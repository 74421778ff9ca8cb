/*
 * Holds a coroutine context as a left-leaning chain of pairs, each adding one element to
 * everything before it, so lookups and removals start at the newest element and move toward the
 * oldest. The chain ends at the first left that is not a ContextPair, which get, equals and size
 * treat as one more element.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ContextPair(
    val left: CoroutineContext,
    val element: CoroutineContext.Element,
) : CoroutineContext, Serializable {

    // Number of elements in this left-leaning chain.
    private fun size(): Int {
        var cur = this
        // Starts at 2 because each pair holds its own element and also reaches a final non-pair
        // tail, so a chain of two pairs returns 3.
        var size = 2
        while (true) {
            cur = cur.left as? ContextPair ?: return size
            size++
        }
    }

    private fun contains(element: CoroutineContext.Element): Boolean =
        get(element.key) == element

    // Equal when both chains have the same size and every element of this one is present in the other.
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is ContextPair &&
                other.size() == size() &&
                run {
                    var contextPair = this
                    while (true) {
                        if (!other.contains(contextPair.element)) return@run false
                        val left = contextPair.left
                        if (left !is ContextPair) {
                            // The tail is not a pair, so it is checked as a single element, and
                            // that ends the walk.
                            return@run other.contains(left as CoroutineContext.Element)
                        }
                        contextPair = left
                    }
                    false
                })

    /**
     * Summing makes the hash ignore element order, as equals does.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Folds the older part first, so operation sees elements from oldest to newest.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is ContextPair) cur = next
            else return next[key]
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returning this unchanged lets callers detect "nothing removed" by identity, and an
            // emptied tail collapses the pair to its lone element.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> ContextPair(newLeft, element)
        }
    }

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"

}
