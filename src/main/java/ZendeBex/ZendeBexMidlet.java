/*
 * Lifecycle entry point. The first startApp stores the JAD's MIDlet-Version in Display.playerName,
 * creates the GameCanvas and shows it. Every startApp, resumes included, then calls canvas.start.
 * Pause and destroy are passed on to the canvas.
 */
package ZendeBex;

import Coral.Display;

import javax.microedition.midlet.MIDlet;

public class ZendeBexMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // The canvas outlives a pause, so a resume reuses it.
        if (canvas == null) {
            String version = getAppProperty("MIDlet-Version");
            Display.playerName = version == null ? "" : version;
            canvas = new GameCanvas(this);
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.start();
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.destroy();
    }

    public void exit() {
        // The canvas is torn down before the platform is told the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
