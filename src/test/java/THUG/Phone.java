package THUG;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.fail;

/** Starts the MIDlet in MicroEmulator, headless and in-process, and plays it by key presses. */
public class Phone {
    public final Main main;
    public final Screen screen;

    public Phone() {
        // "--appclassloader system" loads the MIDlet with the tests' class loader, so the cast to
        // Main below and the reads of its fields work; the display is 128 by 128.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "THUG.Main"});
        main = (Main) MIDletBridge.getCurrentMIDlet();
        screen = main.screen;
    }

    /** Skips both posters and waits for the main menu. */
    public Phone toMenu() {
        // States 2 and 3 are the two posters; '5' (53) skips each.
        waitForState(2);
        press(53);
        waitForState(3);
        press(53);
        waitForState(11);
        return this;
    }

    /** From the main menu, starts a new game under the name in slot 0 and waits for the ride. */
    public void newGame() {
        // '5' picks the first item; the left soft key (-6) takes the name; state 40 is the ride.
        press(53);
        waitFor("the name field", new Condition() {
            public boolean holds() {
                return screen.currentMenu == 7;
            }
        });
        press(-6);
        waitForState(40);
    }

    /** From the main menu, continues the game in slot 0 and waits for the ride. */
    public void continueGame() {
        // DOWN (-2) moves to the second item; '5' picks it, and later says yes.
        press(-2);
        press(53);
        waitFor("the confirmation", new Condition() {
            public boolean holds() {
                return screen.currentMenu == 2;
            }
        });
        press(53);
        waitForState(40);
    }

    /** Ends the MIDlet, so that the next Phone starts afresh in this JVM. */
    public void close() {
        main.stop();
        // Stops the repaint loop too; the join is bounded at 5 s, then a short pause before the
        // next MIDlet starts.
        main.repainting = false;
        try {
            main.thread.join(5000); // its notifyDestroyed must not reach the next MIDlet
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Phone.sleep(100);
    }

    public interface Condition {
        boolean holds();
    }

    public void waitFor(String what, Condition condition) {
        // Polls every 5 ms and fails after 20 s, naming the state the screen was in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + screen.state + ")");
            }
            sleep(5);
        }
        sleep(50); // lets the paint that got there finish
    }

    public void waitForState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return screen.state == state;
            }
        });
    }

    /** Waits for the level loading that a menu choice starts. */
    public void waitForLoading() {
        waitFor("level loading", new Condition() {
            public boolean holds() {
                // Any state from 30 up, so a load that got further before the first poll still
                // counts.
                return screen.state >= 30;
            }
        });
    }

    public void waitForPixel(final int x, final int y, final int color) {
        waitFor("colour " + Integer.toHexString(color) + " at " + x + "," + y, new Condition() {
            public boolean holds() {
                return pixel(x, y) == color;
            }
        });
    }

    /** Holds a key down for a few frames, as a player's press does, then lets it go. */
    public void press(int key) {
        screen.keyPressed(key);
        // Three frames down and three up, so a following press is seen as a new one.
        waitFrames(3);
        screen.keyReleased(key);
        waitFrames(3);
    }

    /** Waits for n frames of the menus or the ride, and at most 300 ms where frames are not counted. */
    public void waitFrames(int n) {
        int from = screen.frameCounter;
        long end = System.currentTimeMillis() + 300;
        // Math.abs: a counter set back also ends the wait. The 300 ms bound makes this a plain
        // delay where no frames are counted.
        while (Math.abs(screen.frameCounter - from) < n && System.currentTimeMillis() < end) {
            sleep(1);
        }
    }

    /** The colour of a pixel on the phone's display, 0xRRGGBB. */
    public int pixel(int x, int y) {
        Image display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (display == null) {
            return -1; // nothing painted yet
        }
        int[] rgb = new int[1];
        display.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
