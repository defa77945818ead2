/*
 * Plays level rides from the main menu: starting a game, steering, jumping, hitting the block,
 * collecting coins, running out of time, pausing and quitting. The tests read the screen's object
 * arrays at the player's index while the MIDlet's own thread runs frames, so they either poll with
 * Phone.waitFor or busy-wait with Thread.yield. A frame can change a value between one read and
 * the next. The player's index is taken once, after the level has loaded, and every check of
 * position, state and flags goes through it.
 */
package THUG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RideTest extends PhoneTest {
    /**
     * Negative codes are arrow keys; 48, 42 and 35 are the character codes of '0', '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, ZERO = 48, HASH = 35, STAR = 42;
    int player;

    /**
     * phone.newGame returns only once state 40 (the ride) is reached. Only then does playerIndex
     * point into the loaded level's arrays.
     */
    void newGame() {
        phone.newGame();
        player = screen.playerIndex;
    }

    void waitForRiding() {
        phone.waitFor("plain riding", new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] == 0;
            }
        });
    }

    /** Waits for the player to reach x, and returns at once, while he rides on. */
    void waitForX(int x) {
        // Busy-waits without Phone.waitFor's trailing 50 ms sleep, so the caller can act while the
        // player is still moving. On a 20 s timeout it returns quietly, and the caller's next
        // assertion fails instead.
        long end = System.currentTimeMillis() + 20000;
        while (screen.objectX[player] < x && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    @Test
    public void loadingShowsTheRide() {
        newGame();
        assertEquals(1, screen.playerLevel);
        assertEquals(6, screen.coinsLeft);
        assertEquals(60, screen.objectX[player]);
        long left = screen.deadlineMillis - System.currentTimeMillis();
        // The deadline is set while the level loads, so a little time has already passed: the time
        // left must be over 360000 ms and at most 420000 ms.
        assertTrue(left > 6 * 60 * 1000 && left <= 7 * 60 * 1000);
        phone.waitForPixel(4, 12, 0x7FBFFF); // above the beach background, its sky colour
        // Projects the rider's position onto the display, where depth shifts him left and down.
        // For example, objectX 60, objectZ -20, scrollX 0 and viewLeft 0 give a screen x of 80.
        int x = screen.objectX[player] - screen.objectZ[player] - screen.scrollX + screen.viewLeft;
        int y = screen.objectY[player] + screen.objectZ[player] - screen.scrollY + screen.viewTop + screen.mapHeight;
        phone.waitForPixel(x, y - 8, 0xFF4400); // the rider's body
        phone.waitForPixel(x, y - 17, 0xEECC77); // the beach tiles behind him
    }

    @Test
    public void keysPushTurnMoveInDepthAndBrake() {
        newGame();
        phone.press(RIGHT);
        assertTrue(screen.speedX > 0);
        int x = screen.objectX[player];
        Phone.sleep(100);
        assertTrue(screen.objectX[player] > x);
        // The turn runs as script 8. Waiting for it, rather than for a fixed time, releases LEFT
        // at the right moment.
        screen.keyPressed(LEFT); // facing right: turns round and stops; let go as he turns, or he pushes after it
        long end = System.currentTimeMillis() + 20000;
        while (screen.objectState[player] != 8 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        screen.keyReleased(LEFT);
        phone.waitFor("the turn", new Phone.Condition() {
            public boolean holds() {
                // Flag bit 4 is set while the player faces left, and script 0 means the turn is
                // over.
                return (screen.objectFlags[player] & 4) != 0 && screen.objectState[player] == 0;
            }
        });
        assertEquals(0, screen.speedX);
        int z = screen.objectZ[player];
        // UP lowers objectZ and DOWN raises it, without touching speed.
        phone.press(UP);
        assertTrue(screen.objectZ[player] < z);
        z = screen.objectZ[player];
        phone.press(DOWN);
        assertTrue(screen.objectZ[player] > z);
        phone.press(LEFT); // facing left now: pushes
        assertTrue(screen.speedX < 0);
        waitForRiding();
        phone.press(ZERO);
        assertEquals(0, screen.speedX);
        // After the brake, the camera's scroll stays at or right of the map's left edge.
        assertTrue(screen.scrollX >= 0);
    }

    @Test
    public void jumpLandsOnTheBlock() {
        newGame();
        phone.press(RIGHT);
        waitForX(248);
        phone.press(FIVE);
        // Height counts upward as negative y, so the player is airborne right after the jump.
        assertTrue(screen.objectY[player] < 0);
        phone.waitFor("the landing on the block", new Phone.Condition() {
            public boolean holds() {
                // The player lands on the block's top at y -12 and rides on past its start at
                // about x 260.
                return screen.objectY[player] == -12 && screen.objectState[player] == 0;
            }
        });
        assertTrue(screen.objectX[player] > 260);
    }

    @Test
    public void slowHitOnTheBlockBouncesRound() {
        newGame();
        // One push leaves the player too slow to wreck, so hitting the block throws him back
        // facing left.
        phone.press(RIGHT);
        phone.waitFor("the bounce", new Phone.Condition() {
            public boolean holds() {
                return screen.speedX < 0;
            }
        });
        assertTrue((screen.objectFlags[player] & 4) != 0);
        assertTrue(screen.objectX[player] < 260);
    }

    @Test
    public void fullSpeedHitWrecksAndRespawnsAtTheLastSafeSpot() {
        newGame();
        // Presses RIGHT until the speed reaches 1536, which is fast enough to crash into the
        // block.
        while (screen.speedX < 1536) {
            phone.press(RIGHT);
        }
        phone.waitFor("the crash", new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] == 13 || screen.objectState[player] == 32;
            }
        });
        // objectHits names the object the player struck. That slot now holds a type-32 wreck,
        // which is removed (type -1) on respawn.
        final int wreck = screen.objectHits[player];
        assertEquals(32, screen.objectType[wreck]);
        phone.waitFor("the respawn", new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] == 0;
            }
        });
        assertEquals(-1, screen.objectType[wreck]);
        assertEquals(screen.resetX, screen.objectX[player]);
        assertTrue(screen.resetX < 260);
    }

    @Test
    public void aCoinScoresAndTheLastOneWinsTheRound() {
        newGame();
        // With only the two coins ahead left, the second one ends the round. Each coin scores 10,
        // so the score goes 10 then 20.
        screen.coinsLeft = 2; // as if all but the two ahead were taken
        phone.press(RIGHT);
        phone.waitFor("the first coin", new Phone.Condition() {
            public boolean holds() {
                return screen.coinsLeft == 1;
            }
        });
        assertEquals(10, screen.playerScore);
        assertEquals("1 coins left", screen.messageText.toString());
        phone.waitFor("the round-won dialog", new Phone.Condition() {
            public boolean holds() {
                return screen.menuState == 8;
            }
        });
        assertEquals(20, screen.playerScore);
        phone.press(FIVE);
        phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return screen.playerLevel == 2 && screen.state == 40;
            }
        });
        // Winning saves the next level into slot 0. Level 2 has a different minimum height from
        // the beach.
        assertEquals(2, screen.getLevel(0));
        assertEquals(-92, screen.minHeight); // a street level
    }

    @Test
    public void winningLevelFiveEndsTheGameInTheHighScores() {
        screen.setName(0, "ZED");
        screen.setLevel(0, 5);
        screen.setScore(0, 900);
        // continueGame loads slot 0, so the test starts on the last level with this name and
        // score.
        phone.continueGame();
        player = screen.playerIndex;
        assertEquals(5, screen.playerLevel);
        screen.coinsLeft = 1;
        phone.press(RIGHT);
        phone.waitFor("the round-won dialog", new Phone.Condition() {
            public boolean holds() {
                return screen.menuState == 8;
            }
        });
        phone.press(FIVE);
        // After the last level, the round-won dialog leads to a game-won dialog (16) instead of
        // the next level.
        assertEquals(16, screen.menuState); // the game-won dialog
        phone.press(FIVE);
        phone.waitForState(11);
        // The finished game is recorded in row 1 of the high scores under the slot's name.
        assertEquals("ZED", screen.getName(1));
        assertEquals(1100, screen.getScore(1));
    }

    @Test
    public void timeOverSavesTheScoreAndReturnsToTheMenu() {
        newGame();
        // Moves the deadline 500 ms ahead so that the time runs out during the test.
        screen.deadlineMillis = System.currentTimeMillis() + 500;
        phone.waitFor("the time-over dialog", new Phone.Condition() {
            public boolean holds() {
                return screen.menuState == 4;
            }
        });
        phone.press(RIGHT); // no effect while the dialog is open
        // The player has not moved from the start at x 60, so the key went to the open dialog.
        assertEquals(60, screen.objectX[player]);
        // while the time is over the HUD drops the keys each frame, so a press that comes in
        // after the dialog's key check is lost: the player presses again
        for (int i = 0; i < 20 && screen.state == 40; i++) {
            phone.press(FIVE);
        }
        phone.waitForState(11);
        // The time-over path also writes slot 0's name into high-score row 1.
        assertEquals(screen.getName(0), screen.getName(1));
    }

    @Test
    public void pauseStopsTheClockAndQuitAbandonsTheRound() {
        newGame();
        phone.press(HASH);
        assertEquals(1, screen.menuState);
        long left = screen.deadlineMillis - System.currentTimeMillis();
        Phone.sleep(1500);
        // While paused, the deadline moves along with the clock. After a 1.5 s pause the time left
        // has changed by less than 300 ms.
        assertTrue(Math.abs(screen.deadlineMillis - System.currentTimeMillis() - left) < 300);
        phone.press(FIVE);
        assertEquals(0, screen.menuState);

        phone.press(STAR);
        // * opens the quit dialog (menu state 2) with "no" selected, so an accidental 5 keeps the
        // round going.
        assertEquals(2, screen.menuState);
        assertEquals(1, screen.selectedOption); // no
        phone.press(FIVE);
        assertEquals(0, screen.menuState);

        phone.press(STAR);
        phone.press(UP);
        assertEquals(0, screen.selectedOption); // yes
        phone.press(FIVE);
        phone.waitForState(11);
        // Quitting goes back to the main menu and leaves slot 0 at level 1.
        assertEquals(1, screen.getLevel(0));
    }
}
