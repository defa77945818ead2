package THUG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartupTest {

    @Test
    public void postersShowInTurnThenTheMenuStarts() throws Exception {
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

        // the phone pauses the MIDlet and resumes it, as when its window is minimised and restored
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.main);
        access.pauseApp();
        access.startApp();
        phone.waitForState(11);
        // After the pause and resume, a key press must still move the menu selection.
        phone.press(-2);
        assertEquals(1, phone.screen.selectedOption);

        // a stream may hand a file over in parts, as a jar's does, and skip within its buffer alone
        byte[] file = {1, 2, 3, 4, 5, 6};
        byte[] read = new byte[6];
        // The first stream yields only two bytes, so readBytes must keep reading until all six
        // arrive.
        phone.screen.readBytes(new SequenceInputStream(new ByteArrayInputStream(file, 0, 2),
                new ByteArrayInputStream(file, 2, 4)), read, 0, 6);
        assertArrayEquals(file, read);
        BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(file), 2);
        phone.screen.readByte(buffered); // 2 stays in the buffer
        // BufferedInputStream skips only its one buffered byte here, so skipBytes must skip again
        // past 3, leaving 4.
        phone.screen.skipBytes(buffered, 2);
        assertEquals(4, phone.screen.readByte(buffered));
    }
}
