package THUG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Level 1's obstacles and the tricks on them; the player is put down before each one. */
public class ObstacleTest extends PhoneTest {
    /**
     * ONE and THREE are the character codes of '1' and '3', used as diagonals; FIVE is '5'.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, ONE = 49, THREE = 51, FIVE = 53;
    /**
     * The player's index in the screen's object arrays, read once the ride has started.
     */
    int player;
    /** The scripts the player ran, in order, and how high he got, frame by frame as they are painted. */
    final List<Integer> scripts = new ArrayList<Integer>();
    /**
     * Largest height since the last clear; objectY is negative above the ground, so the recorder
     * stores it negated.
     */
    volatile int highest;
    /** While set, the player taps against the balance wheel's lean after each painted frame; the key held now. */
    volatile boolean balancing;
    /**
     * 0 while no key is held.
     */
    volatile int tapped;
    DisplayComponent display;
    /**
     * Runs on the emulator's paint thread after every frame. Only a change of script is added, so
     * a script lasting many frames appears once and ran() checks order, not duration.
     */
    final DisplayRepaintListener recorder = new DisplayRepaintListener() {
        public void repaintInvoked(MutableImage image) {
            int script = screen.objectState[player];
            synchronized (scripts) {
                if (scripts.isEmpty() || scripts.get(scripts.size() - 1) != script) {
                    scripts.add(script);
                }
            }
            highest = Math.max(highest, -screen.objectY[player]);
            int key = 0;
            // Each tap lasts one painted frame: the previous key is let go before the next goes
            // down.
            if (balancing && screen.balanceMode == 1) {
                key = lean() > 0 ? LEFT : RIGHT; // a quick tap against the lean
            }
            if (tapped != 0) {
                screen.keyReleased(tapped);
            }
            if (key != 0) {
                screen.keyPressed(key);
            }
            tapped = key;
        }
    };

    @Override
    @Before
    public void start() {
        super.start();
        phone.newGame();
        player = screen.playerIndex;
        try { // the phone's display, which calls its listener after each paint
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            display = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Added after newGame, so the record starts with the ride, not the menus.
        display.addDisplayRepaintListener(recorder);
    }

    @Override
    @After
    public void stop() throws InterruptedException {
        // Removed before the MIDlet ends, so no later frame reaches this test's recorder.
        display.removeDisplayRepaintListener(recorder);
        super.stop();
    }

    /** Whether the player ran these scripts in this order since the last clear. */
    boolean ran(int... order) {
        synchronized (scripts) {
            int from = 0;
            for (int script : order) {
                // Searches only after the previous match, so [30, 5, 31, 0] passes ran(30, 31, 0)
                // but not ran(31, 30); no arguments always pass.
                int at = scripts.subList(from, scripts.size()).indexOf(script);
                if (at < 0) {
                    return false;
                }
                from += at + 1;
            }
            return true;
        }
    }

    String seen() {
        synchronized (scripts) {
            return scripts.toString();
        }
    }

    /**
     * For failure messages: where the player is, how fast, and what he rides on.
     */
    String state() {
        return "frame " + screen.frameCounter + " x " + screen.objectX[player] + " y " + screen.objectY[player] + " speed "
                + screen.speedX + " on " + screen.blockingType + " combo " + screen.comboCount + " from " + screen.hitStartFrame
                + " after " + screen.hitFrame;
    }

    boolean crashed() {
        synchronized (scripts) {
            // 13 is the script the tests below expect after a fall or a throw.
            return scripts.contains(13);
        }
    }

    void clear() {
        synchronized (scripts) {
            scripts.clear();
        }
        highest = 0;
    }

    /** Puts the player down at rest, facing right, and waits for the camera to come along. */
    void place(int x, int z) {
        // Set twice, 800 ms apart: a running frame may overwrite the first write, and the camera
        // needs the time to scroll to him.
        for (int i = 0; i < 2; i++) {
            screen.speedX = 0;
            screen.velocityX = 0;
            screen.objectX[player] = x;
            screen.objectZ[player] = z;
            // Flag 4 faces left; clearing it faces right.
            screen.objectFlags[player] &= ~4;
            Phone.sleep(800);
        }
        // The record starts at rest at the new spot.
        clear();
    }

    void push(int key, int speed) {
        // Absolute speed, so it works riding left too. Presses only in plain riding, script 0; if
        // he never returns to it, waitForScript fails after 20 s instead of looping for ever.
        while (Math.abs(screen.speedX) < speed) {
            waitForScript(0);
            phone.press(key);
        }
    }

    void watch(String what, Phone.Condition until) {
        // Yields rather than sleeping, so a script lasting a frame or two is not missed.
        long end = System.currentTimeMillis() + 20000;
        while (!until.holds()) {
            assertTrue("timed out waiting for " + what + ", after scripts " + seen(), System.currentTimeMillis() < end);
            Thread.yield();
        }
        // The game can reach a script before that frame is painted; this waits, without failing,
        // until the recorder has it too, so ran() sees it.
        while (!recorded(screen.objectState[player]) && System.currentTimeMillis() < end) {
            Thread.yield(); // the recorder catches up
        }
    }

    boolean recorded(int script) {
        synchronized (scripts) {
            return !scripts.isEmpty() && scripts.get(scripts.size() - 1) == script;
        }
    }

    void waitForScript(final int script) {
        watch("script " + script, new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] == script;
            }
        });
    }

    /** From before the first quarter pipe, at this depth, pushes to full speed towards it. */
    void rideIntoThePipe(int z) {
        place(420, z);
        push(RIGHT, 1536);
    }

    /** From x at depth z, rides right and jumps on reaching the given x. */
    void rideAndJump(int x, int z, final int at) {
        place(x, z);
        // Pushes to at least 500, then jumps as soon as x reaches at.
        push(RIGHT, 500);
        watch("x " + at, new Phone.Condition() {
            public boolean holds() {
                return screen.objectX[player] >= at;
            }
        });
        phone.press(FIVE);
    }

    /** Waits for the player to rise past 84, where diagonals turn air tricks. */
    void waitForTheAirAboveTheLip() {
        watch("the air above the lip", new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] == 26 && screen.objectY[player] < -84;
            }
        });
    }

    /**
     * Plain riding at or past x; xBeyond(0) means just plain riding again.
     */
    Phone.Condition xBeyond(final int x) {
        return new Phone.Condition() {
            public boolean holds() {
                return screen.objectX[player] >= x && screen.objectState[player] == 0;
            }
        };
    }

    @Test
    public void rampsAreRiddenUpAndDownAndFlownOff() {
        place(280, -20);
        push(RIGHT, 500);
        watch("the ride over the ramps", xBeyond(420));
        assertTrue(seen(), ran(30, 31, 0));

        place(150, -60); // before the kicker ramp
        push(RIGHT, 1536);
        watch("the flight off the ramp", xBeyond(520));
        assertTrue(seen(), ran(30, 10, 11, 0) || ran(30, 12, 11, 0)); // in the air, rising or falling
    }

    @Test
    public void aQuarterPipeIsRiddenUpIntoTheAirAndBackDown() {
        Phone.Condition outOfThePipe = new Phone.Condition() {
            public boolean holds() {
                // Riding back left in plain riding, below x 570: out of the first pipe.
                return screen.speedX < 0 && screen.objectX[player] < 570 && screen.objectState[player] == 0;
            }
        };
        rideIntoThePipe(-40);
        watch("the ride out of the pipe", outOfThePipe);
        assertTrue(seen(), ran(24, 25, 26, 27, 24, 0));
        assertTrue(highest > 80);

        place(420, -40); // at a medium speed he reaches the lip falling, and rolls back from it
        screen.speedX = 1000;
        watch("the ride out of the pipe", outOfThePipe);
        assertTrue(seen(), ran(24, 25, 26, 25, 24, 0));

        place(820, -40); // the same into the other pipe, riding left
        // Facing left.
        screen.objectFlags[player] |= 4;
        screen.speedX = -1000;
        watch("the ride out of the other pipe", new Phone.Condition() {
            public boolean holds() {
                return screen.speedX > 0 && screen.objectX[player] > 700 && screen.objectState[player] == 0;
            }
        });
        assertTrue(seen(), ran(24, 25, 26, 25, 24, 0));
    }

    @Test
    public void atTheLipADiagonalStartsALipTrickWithTheBalanceWheel() {
        rideIntoThePipe(-40);
        waitForScript(25);
        // Held until the lip trick's script starts, then let go.
        screen.keyPressed(ONE);
        waitForScript(20);
        screen.keyReleased(ONE);
        // The lip trick holds him at height 60.
        assertEquals(seen() + " " + state(), -60, screen.objectY[player]);
        phone.press(ONE); // back in
        watch("the ride out of the pipe", xBeyond(0));
        assertTrue(seen(), ran(20, 33, 0) && !crashed());
    }

    @Test
    public void atTheLipUpStallsWhileHeld() {
        rideIntoThePipe(-20);
        waitForScript(25);
        screen.keyPressed(UP);
        waitForScript(22);
        // Five frames with UP still held: the stall lasts.
        phone.waitFrames(5);
        assertEquals(seen() + " " + state(), 22, screen.objectState[player]);
        screen.keyReleased(UP);
        watch("the ride out of the pipe", xBeyond(0));
        assertTrue(seen(), ran(22, 28, 0) && !crashed());
    }

    @Test
    public void inTheAirADiagonalTurnsAnAirTrick() {
        rideIntoThePipe(-40);
        waitForTheAirAboveTheLip();
        phone.press(ONE);
        watch("the ride out of the pipe", xBeyond(0));
        assertTrue(seen(), ran(26, 19, 26, 27, 0));
        assertEquals(seen() + " " + state(), "Indy:20x1", screen.hintText.toString());
    }

    @Test
    public void rightAtTheTopOfThePipeTransfersOverTheSpine() {
        rideIntoThePipe(-40);
        waitForTheAirAboveTheLip();
        phone.press(RIGHT);
        watch("the ride out of the other pipe", xBeyond(700));
        assertTrue(seen(), ran(26, 36, 26, 24, 0) && !crashed());
    }

    @Test
    public void leftAtTheTopOfTheOtherPipeTurns() {
        place(820, -40);
        screen.objectFlags[player] |= 4; // facing left
        push(LEFT, 1536);
        waitForTheAirAboveTheLip();
        phone.press(LEFT);
        watch("the ride out of the pipe", new Phone.Condition() {
            public boolean holds() {
                return screen.objectX[player] > 700 && screen.objectState[player] == 0;
            }
        });
        assertTrue(seen(), ran(26, 35, 0) && !crashed());
    }

    @Test
    public void landingOnTheRailGrindsAndDiagonalsSwitchGrinds() {
        rideAndJump(630, -64, 688);
        waitForScript(14);
        assertEquals(seen() + " " + state(), 16, screen.blockingType);
        // Each diagonal switches between the two grinds.
        phone.press(THREE);
        assertEquals(seen() + " " + state(), 15, screen.objectState[player]);
        phone.press(THREE);
        assertEquals(seen() + " " + state(), 14, screen.objectState[player]);
        // The recorder's taps keep the wheel level until the grind ends.
        balance("the end of the rail", new Phone.Condition() {
            public boolean holds() {
                return screen.objectState[player] != 14;
            }
        });
        watch("the landing", xBeyond(820));
        assertTrue(seen(), (ran(14, 15, 14, 10, 0) || ran(14, 15, 14, 12, 0)) && !crashed());
    }

    @Test
    public void theCarsRoofIsRiddenAndPushedOff() {
        rideAndJump(770, -30, 828);
        watch("the roof", new Phone.Condition() {
            public boolean holds() {
                return screen.blockingType == 18 && screen.objectState[player] == 0;
            }
        });
        assertTrue(seen() + " " + state(), screen.objectY[player] <= -12);
        // Kept final for the condition below; a push shows as a speed above it.
        final int speed = screen.speedX;
        screen.keyPressed(RIGHT); // held, as a player does, until the push takes or he passes the roof's end at 903
        watch("the push or the roof's end", new Phone.Condition() {
            public boolean holds() {
                return screen.speedX > speed || screen.objectX[player] > 903;
            }
        });
        screen.keyReleased(RIGHT);
        assertTrue(seen() + " " + state(), screen.speedX > speed);
        watch("the ride off the car", xBeyond(920));
        // Back on the ground.
        assertEquals(seen() + " " + state(), 0, screen.objectY[player]);
    }

    /** The way the balance wheel leans now, or at level the way it drifts now. */
    int lean() {
        // At level the drift flips every 64 frames, by bit 0x40: frames 0 to 63 give 1, 64 to 127
        // give -1.
        return screen.wheelTurn != 0 ? screen.wheelTurn : (screen.frameCounter & 0x40) == 0 ? 1 : -1;
    }

    /** Keeps the balance wheel level, as a player does, until the condition holds. */
    void balance(String what, Phone.Condition until) {
        // While balancing is set the recorder taps after every frame; this thread only checks.
        long end = System.currentTimeMillis() + 20000;
        balancing = true;
        while (true) {
            // read first: a frame ends the trick's script before it takes the wheel away
            boolean onTheBoard = screen.balanceMode == 1;
            if (until.holds()) {
                break;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            assertTrue("thrown off the board", onTheBoard);
            Thread.yield();
        }
        balancing = false;
        while (tapped != 0) { // let go after the next frame
            assertTrue("timed out waiting for the last tap to end", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    @Test
    public void manualsKeepTheirBalanceAndScoreInCombos() {
        // On the ground ONE starts a manual, script 6, with the balance wheel.
        phone.press(ONE);
        assertEquals(seen() + " " + state(), 6, screen.objectState[player]);
        assertEquals(seen() + " " + state(), 1, screen.balanceMode);
        balance("a manual's points", new Phone.Condition() {
            public boolean holds() {
                return screen.playerScore > 0;
            }
        });
        assertEquals(seen() + " " + state(), "Manual:5x1", screen.hintText.toString());
        phone.press(ONE); // stop
        assertEquals(seen(), 0, screen.objectState[player]);
        phone.press(THREE); // another trick within 60 frames: a combo
        assertEquals(seen(), 7, screen.objectState[player]);
        balance("the combo's points", new Phone.Condition() {
            public boolean holds() {
                return screen.hintText.toString().startsWith("Nose Man.");
            }
        });
        assertEquals(seen() + " " + state(), "Nose Man.:5x2", screen.hintText.toString());
        for (int i = 0; i < 3; i++) { // each trick stopped by its own key, the other one started
            phone.press(i % 2 == 0 ? THREE : ONE);
            phone.press(i % 2 == 0 ? ONE : THREE);
        }
        // Manual and nose manual counted 1 and 2; the loop started three more, 5 in all.
        phone.waitFrames(2);
        assertEquals(seen() + " " + state(), 5, screen.comboCount);
    }

    @Test
    public void theBalanceWheelPastFourThrowsThePlayer() {
        phone.press(THREE);
        assertEquals(seen() + " " + state(), 7, screen.objectState[player]);
        // At most 12 taps, stopping once he leaves script 7.
        for (int i = 0; i < 12 && screen.objectState[player] == 7; i++) {
            phone.press(lean() > 0 ? RIGHT : LEFT); // each tap the way the wheel leans
        }
        phone.waitFrames(2); // the recorder sees the frame that threw him
        assertTrue(seen(), ran(7, 13));
    }

    @Test
    public void airTricksScoreAndLandingInsideOneCrashes() {
        // Held until he is off the ground, in script 10.
        screen.keyPressed(FIVE);
        waitForScript(10);
        screen.keyReleased(FIVE);
        // In the air THREE starts an air trick, script 18, which must end before the landing.
        phone.press(THREE);
        watch("the landing", xBeyond(0));
        assertTrue(seen(), ran(18, 12, 11) && !crashed());
        // Only the trick scored: 20 points.
        assertEquals(seen() + " " + state(), 20, screen.playerScore);
        assertEquals(seen() + " " + state(), "Heelflip:20x1", screen.hintText.toString());

        phone.press(FIVE);
        clear();
        waitForScript(12); // falling: too late for a trick to end before the landing
        screen.keyPressed(ONE);
        // Landing inside the trick runs 13.
        waitForScript(13);
        screen.keyReleased(ONE);
    }
}
