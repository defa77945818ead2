package THUG;

import org.junit.After;
import org.junit.Before;

/** Each test starts the MIDlet afresh, at its main menu, and ends it after. */
public abstract class PhoneTest {
    Phone phone;
    Screen screen;

    @Before
    public void start() {
        // close ends the MIDlet, so each test needs a new Phone.
        phone = new Phone().toMenu();
        screen = phone.screen;
    }

    @After
    public void stop() throws InterruptedException {
        phone.close();
    }
}
