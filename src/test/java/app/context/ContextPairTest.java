/*
 * Checks ContextPair, a pair of coroutine context elements, through a three-element context built
 * as ((a, b), c). Lookup, removal by key, folding, toString, equality and hashing are each
 * exercised, and every element carries a key of its own, so an element is only ever found by its
 * own key.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import org.junit.Test;

public class ContextPairTest {
    /**
     * Each instance passes a fresh anonymous Key to the superclass, so no two Named objects share
     * a key, even with the same name; the d and the second c below are therefore unrelated to a, b
     * and c.
     */
    static final class Named extends AbstractCoroutineContextElement {
        final String name;

        Named(String name) {
            super(new CoroutineContext.Key<Named>() {});
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Named a = new Named("a");
    private final Named b = new Named("b");
    private final Named c = new Named("c");
    private final ContextPair abc = new ContextPair(new ContextPair(a, b), c);

    @Test
    public void getFindsEachElementByItsKey() {
        assertSame(a, abc.get(a.getKey()));
        assertSame(b, abc.get(b.getKey()));
        assertSame(c, abc.get(c.getKey()));
        assertNull(abc.get(new Named("d").getKey()));
    }

    @Test
    public void minusKeyDropsOneElementAndKeepsTheRest() {
        assertEquals(new ContextPair(b, c), abc.minusKey(a.getKey()));
        assertEquals(new ContextPair(a, c), abc.minusKey(b.getKey()));
        assertEquals(new ContextPair(a, b), abc.minusKey(c.getKey()));
        // Removing a key that is absent from the context must return the very same instance, not
        // an equal copy.
        assertSame(abc, abc.minusKey(new Named("d").getKey()));
    }

    @Test
    public void foldAndToStringGoFromOldestToNewest() {
        assertEquals("abc", abc.fold("", (acc, element) -> acc + element));
        assertEquals("[a, b, c]", abc.toString());
    }

    @Test
    public void equalsAndHashCodeIgnoreOrder() {
        ContextPair cab = new ContextPair(new ContextPair(c, a), b);
        assertEquals(abc, cab);
        assertEquals(abc.hashCode(), cab.hashCode());
        assertNotEquals(abc, new ContextPair(new ContextPair(a, b), new Named("c")));
        assertNotEquals(abc, new ContextPair(a, b));
    }
}
