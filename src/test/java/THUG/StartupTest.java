package THUG;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

    @Test
    public void postersShowInTurnThenTheMenuStarts() {
        final Phone phone = new Phone();
        phone.waitForPixel(64, 64, 0x0000AA); // s2.png, read as 444 RGB
        assertEquals(2, phone.screen.state);
        phone.waitForPixel(64, 64, 0x008800); // s3.png, after 3 s
        assertEquals(3, phone.screen.state);
        phone.press(53); // '5' skips the second poster
        phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return phone.screen.state >= 10;
            }
        });
    }
}
