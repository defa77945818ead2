/*
 * Drives the MIDlet's menus by key presses, starting at the main menu that PhoneTest opens, and
 * checks which menu is open, which item is selected and what each choice leaves in the screen's
 * fields. choose moves the selection down and confirms with 5, and waitForMenu polls until the
 * given menu number is current. Most tests chain the two: choose an item, wait for the menu it
 * opens, then press keys inside that menu. The menu numbers are the same ones Phone uses: 7 is the
 * name field and 2 the yes/no confirmation.
 */
package THUG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class MenuTest extends PhoneTest {
    /**
     * Negative codes are the phone's arrow and soft keys; the positive ones are character codes,
     * so 53 is '5' and 35 is '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53, HASH = 35;

    /**
     * The assertion needs the menu to have opened on item 0 with no wrap-round, so a menu that
     * reopens on another item fails here before anything is confirmed.
     */
    void choose(int item) {
        for (int i = 0; i < item; i++) {
            phone.press(DOWN);
        }
        assertEquals(item, screen.selectedOption);
        phone.press(FIVE);
    }

    /**
     * Phone.waitFor polls every 5 ms, fails after 20 s, and then sleeps 50 ms so the paint that
     * reached the menu can finish.
     */
    void waitForMenu(final int menu) {
        phone.waitFor("menu " + menu, new Phone.Condition() {
            public boolean holds() {
                return screen.currentMenu == menu;
            }
        });
    }

    @Test
    public void newGameTakesTheNameEnteredAndGoesOnToLevelOne() {
        choose(0);
        waitForMenu(7);
        phone.press('2'); // A -> B
        phone.press('2'); // B -> C
        phone.press(DOWN); // second character
        phone.press('9'); // W
        phone.press('0'); // the second becomes a space
        phone.press(DOWN);
        phone.press('6'); // M
        phone.press(FIVE); // J: a letter key here, not a confirm key
        // The menu is still 7, which shows that 5 went into the name and did not confirm it.
        assertEquals(7, screen.currentMenu);
        // The left soft key is what confirms the name and starts level 1.
        phone.press(LEFT_SOFT);
        phone.waitForLoading();
        // Each key sets the letter at the current position, so the later key wins: C, then W
        // replaced by a space, then M replaced by J.
        assertEquals("C J", screen.nameBuffer.toString());
        assertEquals(1, screen.playerLevel);
        assertEquals(0, screen.playerScore);
    }

    @Test
    public void continueConfirmedLoadsTheGameInSlotZero() {
        // Continue, item 1, loads slot 0, so this is the slot that gets a level and a score.
        screen.setLevel(0, 4);
        screen.setScore(0, 1234);
        choose(1);
        waitForMenu(2);
        phone.press(FIVE); // yes
        phone.waitForLoading();
        assertEquals(4, screen.playerLevel);
        assertEquals(1234, screen.playerScore);
    }

    @Test
    public void noInTheConfirmationReturnsToTheMainMenu() {
        choose(1);
        waitForMenu(2);
        phone.press(DOWN);
        phone.press(FIVE); // no
        waitForMenu(0);
        // State 11 is the main menu, the state that Phone.toMenu waits for.
        assertEquals(11, screen.state);

        // Each pass goes through the slot list (3), the level picker (1) and the confirmation (2).
        // choose(2) asserts item 2 on every pass, so each "no" must bring the main menu back on
        // item 0.
        for (int i = 0; i < 6; i++) { // a level choice said no to, again and again
            choose(2);
            waitForMenu(3);
            phone.press(FIVE);
            waitForMenu(1);
            phone.press(LEFT_SOFT);
            waitForMenu(2);
            phone.press(DOWN);
            phone.press(FIVE);
            waitForMenu(0);
        }
    }

    @Test
    public void aSavedGameLoadsAtALevelItReached() {
        screen.setName(2, "BOB");
        screen.setLevel(2, 3);
        screen.setScore(2, 500);
        choose(2);
        waitForMenu(3);
        choose(1); // slot 2
        waitForMenu(1);
        // The level picker starts at the slot's level. Four presses of UP would pass 3, so the
        // check shows UP stops at the level the slot reached.
        for (int i = 0; i < 4; i++) {
            phone.press(UP);
        }
        assertEquals(3, screen.playerLevel); // no further than slot 2 reached
        phone.press(DOWN);
        phone.press(LEFT_SOFT);
        waitForMenu(2);
        phone.press(FIVE);
        phone.waitForLoading();
        assertEquals(2, screen.playerLevel);
        assertEquals(500, screen.playerScore);
        assertEquals("BOB", screen.nameBuffer.toString());
    }

    @Test
    public void highScoresAreReadOnlyAndConfirmGoesBack() {
        choose(3);
        waitForMenu(4);
        // The high-score menu holds 5 items, and 5 both leaves it and returns to the main menu on
        // the item that opened it.
        assertEquals(5, screen.itemCount);
        assertEquals(0xFB, screen.itemType[0]);
        phone.press(FIVE);
        waitForMenu(0);
        assertEquals(3, screen.selectedOption);
    }

    @Test
    public void settingsOpenOnTheirValueAndAreSaved() {
        choose(4);
        waitForMenu(5);
        choose(0); // backlight
        waitForMenu(6);
        // The submenu opens on the stored value rather than on item 0.
        assertEquals(1, screen.selectedOption); // on
        phone.press(UP);
        phone.press(FIVE);
        waitForMenu(5);
        assertEquals(0, screen.selectedOption);
        // Waits 100 ms before reading DeviceControl, so that the backlight change has time to take
        // effect.
        Phone.sleep(100);
        assertEquals(0, DeviceControl.lightsLevel);

        choose(1); // music volume
        waitForMenu(8);
        assertEquals(2, screen.selectedOption);
        phone.press(UP);
        phone.press(FIVE);
        waitForMenu(5);
        // Confirming volume item 1 sets the intro sound's gain to 85 and keeps it playing.
        assertEquals(85, screen.introSound.gain);
        assertTrue(screen.introSound.playing);

        phone.press(DOWN);
        assertEquals(2, screen.selectedOption);
        phone.press(FIVE); // vibration
        waitForMenu(13);
        assertEquals(1, screen.selectedOption);
        phone.waitFor("vibration while the menu is open", new Phone.Condition() {
            public boolean holds() {
                return DeviceControl.vibrating;
            }
        });
        phone.press(UP);
        phone.press(FIVE);
        waitForMenu(5);

        // Re-reading the save shows that the three values just chosen were written, not only
        // applied.
        screen.loadSave("KAO"); // what a restart reads from the record store
        assertEquals(0, screen.getSetting(3));
        assertEquals(1, screen.getSetting(1));
        assertEquals(0, screen.getSetting(2));
    }

    @Test
    public void helpScrollsWhileDownIsHeld() {
        choose(5);
        waitForMenu(9);
        assertEquals(0xFB, screen.itemType[screen.selectedOption]);
        // keyPressed and keyReleased are called directly here, because phone.press would hold the
        // key for only a few frames and the scroll happens while the key is held.
        screen.keyPressed(DOWN);
        Phone.sleep(300);
        screen.keyReleased(DOWN);
        assertTrue(screen.menuPosition > 0);
        phone.press(HASH);
        waitForMenu(0);
        assertEquals(5, screen.selectedOption);
    }

    @Test
    public void exitConfirmedEndsTheMidlet() {
        // The exit item is item 6. It is reached by wrapping up from item 0.
        phone.press(UP); // wraps round to the last item
        assertEquals(6, screen.selectedOption);
        phone.press(FIVE);
        waitForMenu(2);
        phone.press(FIVE);
        phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return !phone.main.running;
            }
        });
        assertFalse(screen.introSound.playing);
    }

    @Test
    public void backKeysReturnToTheOpeningItem() {
        choose(4);
        waitForMenu(5);
        choose(2);
        waitForMenu(13);
        // The right soft key and # both step back one menu level, each reopening the parent on the
        // item that led there.
        phone.press(RIGHT_SOFT);
        waitForMenu(5);
        assertEquals(2, screen.selectedOption);
        phone.press(HASH);
        waitForMenu(0);
        assertEquals(4, screen.selectedOption);
    }
}
