/*
 * Checks that a Snapshot2 returns, through the Described interface, the very Details and Origin
 * objects it was built with. It also checks that, with 100 passed first, isOlderThan(101) holds
 * and isOlderThan(100) does not, so an equal value is not older.
 */
package app.snapshot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Snapshot2Test {

    @Test
    public void keepsWhatItWasGivenAndIsOlderOnlyStrictly() {
        Details details = new Details();
        Origin origin = new Origin();
        Described snapshot = new Snapshot2(100, new RequestOptions("GET", "localhost", "/", "agent", false), details, origin, 0, 0);
        assertSame(details, snapshot.getDetails());
        assertSame(origin, snapshot.getOrigin());
        assertTrue(((Snapshot2) snapshot).isOlderThan(101));
        assertFalse(((Snapshot2) snapshot).isOlderThan(100));
    }
}
