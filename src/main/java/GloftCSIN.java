import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas on the first start, shows it and starts its loop.
 */
public class GloftCSIN extends MIDlet {
    public void startApp() {
        // startApp runs again after a pause. The canvas and its thread are made once and reused on
        // every later start.
        if (GameCanvas.instance == null) {
            GameCanvas.midlet = this;
            new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
    }

    public void pauseApp() {
        // The game thread is not stopped here. It is told through the interrupted flag, and
        // startApp reuses it.
        GameCanvas.interrupted = true;
        Sound.stopAll();
    }

    public void destroyApp(boolean unconditional) {
        Sound.stopAll();
        notifyDestroyed();
    }
}
