/*
 * Tests Fish geometry and motion on bare objects, with no emulator running. fish() builds a fish
 * at a given position and type, with a chosen horizontalMode. The collision checks show that which
 * half of a fish counts depends on its horizontalMode. The other tests check the near box, how
 * update clamps a fish at the pool edges, and how long a bite lasts.
 */
package com.evdavel.aquarium_king;

import static org.junit.Assert.*;

import org.junit.Test;

public class FishTest {

    /**
     * The constructor's last argument is 0, and horizontalMode is set afterwards, so each test
     * picks the facing it needs.
     */
    static Fish fish(int x, int y, int type, int horizontalMode) {
        Fish fish = new Fish(x, y, type, 0);
        fish.horizontalMode = horizontalMode;
        return fish;
    }

    @Test
    public void collidesOnlyWithFishAtItsFrontHalf() {
        // Player facing right eats in front of it, not behind its tail.
        Fish player = fish(100, 50, Fish.TYPE_0, 3);
        assertTrue(player.collidesWith(fish(110, 52, Fish.TYPE_5, 2)));
        assertFalse(player.collidesWith(fish(92, 52, Fish.TYPE_5, 2)));
        // Facing left, its left half counts.
        player.horizontalMode = 1;
        assertTrue(player.collidesWith(fish(95, 52, Fish.TYPE_5, 2)));
        assertFalse(player.collidesWith(fish(110, 52, Fish.TYPE_5, 2)));

        // An enemy facing right catches a player in front of it, not one behind it.
        Fish enemy = fish(100, 50, Fish.TYPE_9, 3);
        assertTrue(enemy.collidesWith(fish(150, 55, Fish.TYPE_0, 2)));
        assertFalse(enemy.collidesWith(fish(70, 55, Fish.TYPE_0, 2)));
        // Facing left, the player behind it at x 171 is missed.
        enemy.horizontalMode = 0;
        assertTrue(enemy.collidesWith(fish(90, 55, Fish.TYPE_0, 2)));
        assertFalse(enemy.collidesWith(fish(171, 55, Fish.TYPE_0, 2)));
        // An enemy also needs the middle third of the other fish's height.
        assertFalse(enemy.collidesWith(fish(90, 50 + 46 - 5, Fish.TYPE_0, 2)));
    }

    @Test
    public void nearBoxGrowsFiveOnTopBottomAndRightOnly() {
        Fish fish = fish(100, 100, Fish.TYPE_0, 2);
        // The expected near-box edges for a TYPE_5 fish are x 95 to 122 and y 89 to 120, with each
        // pair of asserts on either side of one edge.
        assertTrue(fish.isNear(fish(122, 100, Fish.TYPE_5, 2)));
        assertFalse(fish.isNear(fish(123, 100, Fish.TYPE_5, 2)));
        assertTrue(fish.isNear(fish(95, 100, Fish.TYPE_5, 2)));
        assertFalse(fish.isNear(fish(94, 100, Fish.TYPE_5, 2)));
        assertTrue(fish.isNear(fish(100, 89, Fish.TYPE_5, 2)));
        assertFalse(fish.isNear(fish(100, 88, Fish.TYPE_5, 2)));
        assertTrue(fish.isNear(fish(100, 120, Fish.TYPE_5, 2)));
        assertFalse(fish.isNear(fish(100, 121, Fish.TYPE_5, 2)));
    }

    @Test
    public void updateStopsAtPoolBounds() {
        // Starting at x 12, y 3 and moving up, one update clamps the fish to x 10 and y 0, turns
        // horizontalMode from 0 to 1 and stops vertical motion.
        Fish fish = fish(12, 3, Fish.TYPE_0, 0);
        fish.verticalMode = -1;
        fish.update();
        assertEquals(10, fish.x);
        assertEquals(1, fish.horizontalMode);
        assertEquals(0, fish.y);
        assertEquals(0, fish.verticalMode);

        fish = fish(330, 150, Fish.TYPE_0, 3);
        fish.verticalMode = 1;
        fish.update();
        // At the far corner the fish clamps to 350 less 18 and 170 less 16, and horizontalMode
        // turns from 3 to 2.
        assertEquals(350 - 18, fish.x);
        assertEquals(2, fish.horizontalMode);
        assertEquals(170 - 16, fish.y);
        assertEquals(0, fish.verticalMode);
    }

    @Test
    public void biteEndsOnSeventhUpdate() {
        Fish fish = new Fish();
        fish.biting = 1;
        // biting stays 1 through six updates and drops to 0 on the seventh.
        for (int i = 0; i < 6; i++) {
            fish.update();
        }
        assertEquals(1, fish.biting);
        fish.update();
        assertEquals(0, fish.biting);
    }
}
