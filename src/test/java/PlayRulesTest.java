/*
 * Checks play rules by calling GameEngine's movePlayer, moveEnemy, moveEnemies and loadLevel
 * directly once park() has halted the engine's ticks, so each call is one step the test controls.
 * walk sets position, direction and justMoved before a single movePlayer call. hasCode scans the
 * code slots for visible sprites. The first test walks onto codes and across areas; the second
 * sets enemy states and places, then compares coordinates after single moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The code kinds in movePlayer and the enemy kinds in moveEnemy, on the shipped levels. */
public class PlayRulesTest extends GameHost {

    /** Puts the player at x,y and lets movePlayer take one step in the direction. */
    void walk(int x, int y, int dir) throws Exception {
        // Sprite 50 is the player, and 40 to 49 are enemies, as these tests use them.
        place(50, x, y);
        set("GameEngine", null, "moveDir", dir);
        set("GameEngine", null, "justMoved", false);
        call("GameEngine", engine(), "movePlayer");
    }

    /**
     * Reads a sprite's hidden flag, which the cooldown blink and hidden codes set.
     */
    boolean hidden(int i) throws Exception {
        return (Boolean) get("AnimatedSprite", sprite(i), "hidden");
    }

    /** Whether a code stands, unhidden, in the loaded area. */
    boolean hasCode(int code) throws Exception {
        // Only sprite slots 0 to 39 are scanned, and a hidden sprite's code does not count.
        for (int i = 0; i < 40; i++) {
            if (ints("codes")[i] == code && !hidden(i)) return true;
        }
        return false;
    }

    void loadArea(int idx) throws Exception {
        // park follows each load, so the ticks are halted again before the test moves anything.
        call("GameEngine", engine(), "loadLevel", idx);
        park();
    }

    void moveEnemy(int i) throws Exception {
        call("GameEngine", engine(), "moveEnemy", i);
    }

    @Test
    public void codesBlockPassShowTextsStepAndChangeAreas() throws Exception {
        newGame();
        park();
        // Hiding sprites 40 to 49 keeps enemy contact out of these walks.
        for (int i = 40; i < 50; i++) set("AnimatedSprite", sprite(i), "hidden", true);
        // From 88,60 x stays 88, so the code there blocks.
        walk(88, 60, 5);
        assertEquals(88, sx(50));
        // From 48,150 x goes to 51, a 3-pixel step.
        walk(48, 150, 5);
        assertEquals(51, sx(50));
        // From 88,150 x stays, but the step sets blackout.
        walk(88, 150, 5);
        assertEquals(88, sx(50));
        assertTrue(bool("GameEngine", "blackout"));
        // From 138,20 the player passes to 141 and flash is set.
        walk(138, 20, 5);
        assertEquals(141, sx(50));
        assertTrue(bool("GameEngine", "flash"));
        // At 128,150 health and maxHealth both become 4.
        walk(128, 150, 5);
        assertEquals(4, num("GameEngine", "health"));
        assertEquals(4, num("GameEngine", "maxHealth"));
        // At 48,20 text 101 is shown.
        walk(48, 20, 5);
        assertEquals(101, num("GameEngine", "messageIndex"));
        assertTrue(text().contains("Level one."));
        // At 108,20 step becomes 1 and text 2 shows.
        walk(108, 20, 5);
        assertEquals(1, num("GameEngine", "step"));
        assertEquals(2, num("GameEngine", "messageIndex"));
        assertTrue(text().contains("Step one or two."));
        set("GameEngine", null, "needRedraw", true);
        set("MainCanvas", canvas, "menuVisible", false);
        // With the menu hidden and a redraw forced, the frame has cyan at 10,31.
        assertEquals(0x00FFFF, pixel(frame(), 10, 31));

        assertTrue(hasCode(102));
        assertTrue(hasCode(3) || !hidden(0));
        // Area 2 has no code 102 or 3 but does have 101.
        loadArea(2);
        assertFalse(hasCode(102));
        assertFalse(hasCode(3));
        assertTrue(hasCode(101));
        // The step at 48,100 moves the player to 40,100 in an area showing code 1933933.
        walk(48, 100, 5);
        awaitPlayer(40, 100);
        assertTrue(hasCode(1933933));
        park();
        // The same step there moves to level 2, and restoreProgress reads 2 back from the stores.
        walk(48, 100, 5);
        assertEquals(2, num("GameEngine", "currentLevel"));
        assertEquals(2, call("GameStorage", get("GameEngine", null, "levels"), "restoreProgress"));
        awaitPlayer(40, 100);
        assertTrue(hasCode(102));
    }

    @Test
    public void enemiesWalkPatrolChaseAndHitThePlayer() throws Exception {
        newGame();
        park();
        // get returns the engine's own array, so writing into states changes the enemies' states.
        int[] states = ints("states");
        // kind 0 walks one pixel at random
        int x = sx(40), y = sy(40);
        // One move of kind 0 changes exactly one coordinate by one: the distance adds up to 1.
        moveEnemy(40);
        assertEquals(1, Math.abs(sx(40) - x) + Math.abs(sy(40) - y));
        // kinds 1 and 2 patrol, and turn when moveEnemies finds a wall in the way
        place(41, 160, 125);
        states[1] = 1;
        call("GameEngine", engine(), "moveEnemies");
        call("GameEngine", engine(), "moveEnemies");
        assertEquals(162, sx(41));
        // Two moveEnemy calls then bring it back to 160.
        moveEnemy(41);
        moveEnemy(41);
        assertEquals(160, sx(41));
        // In state 1, enemy 42 goes down 2 in one call.
        states[2] = 1;
        y = sy(42);
        moveEnemy(42);
        assertEquals(y + 2, sy(42));
        // contact takes a hit, then the player blinks through the cooldown
        place(50, sx(40), sy(40));
        set("GameEngine", null, "justMoved", true);
        // With justMoved set, movePlayer takes the hit and health drops to 2. The second call is
        // inside the cooldown, so health stays, the player is hidden and cooldown reads 11.
        call("GameEngine", engine(), "movePlayer");
        assertEquals(2, num("GameEngine", "health"));
        call("GameEngine", engine(), "movePlayer");
        assertEquals(2, num("GameEngine", "health"));
        assertTrue(hidden(50));
        assertEquals(11, num("GameEngine", "cooldown"));
        set("GameEngine", null, "flash", true);
        // With flash set, moving enemy 40 hides it.
        moveEnemy(40);
        assertTrue(hidden(40));
        set("GameEngine", null, "flash", false);

        loadArea(3);
        place(50, 40, 100);
        place(40, 150, 180);
        place(41, 100, 180);
        place(42, 150, 40);
        // In area 3, enemies 40 and 41 get state 4 and 42 gets 10, then each moves once toward or
        // across the field.
        for (int i = 0; i < 3; i++) states[i] = 4;
        states[2] = 10;
        moveEnemy(40);
        moveEnemy(41);
        moveEnemy(42);
        // Worked result: 40 goes 150 to 149 in x, 41 goes 180 to 179 in y, and 42 moves one in
        // each axis to 149,41.
        assertArrayEquals(new int[] {149, 180, 100, 179, 149, 41},
                new int[] {sx(40), sy(40), sx(41), sy(41), sx(42), sy(42)});
        // Enemy 40's animation loop now starts at frame 23.
        assertEquals(23, get("AnimatedSprite", sprite(40), "loopStart"));
        // kinds 3 and 4 push the player back on a hit
        set("GameEngine", null, "cooldown", 0);
        // With cooldown 0, a hit from enemy 40 on the player's spot pushes y from 100 to 133.
        place(40, 100, 100);
        place(50, 100, 100);
        call("GameEngine", engine(), "movePlayer");
        assertEquals(133, sy(50));
        set("GameEngine", null, "cooldown", 0);
        // A hit from enemy 41 pushes x from 100 to 67, again 33 pixels.
        place(41, 100, 150);
        place(50, 100, 150);
        call("GameEngine", engine(), "movePlayer");
        assertEquals(67, sx(50));

        set("GameEngine", null, "currentLevel", 1);
        // With currentLevel 1, areas 1 and then 2 are loaded.
        loadArea(1);
        loadArea(2);
        place(50, 0, 100);
        place(40, 36, 30);
        place(41, 160, 190);
        states[0] = 4;
        states[1] = 4;
        call("GameEngine", engine(), "moveEnemies");
        // In state 4 both enemies move one pixel in y: 30 to 31, and 190 to 189.
        assertArrayEquals(new int[] {36, 31, 160, 189}, new int[] {sx(40), sy(40), sx(41), sy(41)});
        // Area 3 is loaded again.
        loadArea(3);
        place(50, 40, 100);
        place(40, 160, 30);
        place(41, 160, 190);
        states[0] = 4;
        states[1] = 4;
        moveEnemy(40);
        moveEnemy(41);
        // The same state here moves 3 pixels: x 160 to 157, and y 190 to 187.
        assertArrayEquals(new int[] {157, 30, 160, 187}, new int[] {sx(40), sy(40), sx(41), sy(41)});
        // kind 11 blocked by the top wall turns to the other axis order and moves again
        place(50, 0, -50);
        // The player is at 0,-50 and enemy 41 at 100,5.
        place(41, 100, 5);
        call("GameEngine", engine(), "moveEnemies");
        // Enemy 41 ends at 97,5: y is unchanged and x has moved 3 to the left.
        assertArrayEquals(new int[] {97, 5}, new int[] {sx(41), sy(41)});
    }
}
