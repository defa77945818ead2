/*
 * Runs a MIDlet that shows a Screen and drives it from one background thread, which keeps
 * requesting repaints until stop or destroyApp clears running, then ends the app.
 */
package THUG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    public volatile boolean running = true;
    public Thread thread = new Thread(this);
    public Display display;
    public Screen screen;
    /**
     * Run spins while this is true, so the next repaint is requested only after it is set back to
     * false.
     */
    public volatile boolean repainting = false;

    public Main() {
        display = Display.getDisplay(this);
        screen = new Screen(this);
    }

    public void startApp() {
        display.setCurrent(screen);
        if (!thread.isAlive()) // a resume after pauseApp calls startApp again
            thread.start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        running = false;
    }
    
    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            // wait until the previous frame has been painted
            while (repainting);
            
            // repaint
            repainting = true;
            screen.repaint();        
        }
        
        // Once the loop ends, the thread reports the MIDlet as destroyed to the platform.
        destroyApp(false);
        notifyDestroyed();
    }
}
