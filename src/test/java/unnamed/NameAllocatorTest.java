/*
 * NameAllocator hands out short names inside a package: one letter from b to z, then two letters,
 * and it skips names of packages already seen, compared without case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameAllocatorTest {

    @Test
    public void namesRunFromBToZThenBa() {
        NameAllocator allocator = new NameAllocator();
        assertEquals("a.b.b", allocator.allocateName("a.b"));
        // These 23 calls use c through y, so the next name is z and then ba.
        for (int i = 0; i < 23; i++)
            allocator.allocateName("a.b");
        assertEquals("a.b.z", allocator.allocateName("a.b"));
        assertEquals("a.b.ba", allocator.allocateName("a.b"));
        // An empty package gives a bare name with no dot.
        assertEquals("b", allocator.allocateName(""));
    }

    @Test
    public void namesFoldCaseWithoutMixed() {
        NameAllocator allocator = new NameAllocator();
        allocator.addSeenPackage("Game.B");
        // Game.B counts as seen whatever its case, so game.b is skipped and allocation in game
        // gives c.
        assertTrue(allocator.isSeenPackage("GAME.b"));
        assertEquals("game.c", allocator.allocateName("game"));
    }
}
