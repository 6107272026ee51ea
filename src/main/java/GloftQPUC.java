import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftQPUC extends MIDlet {

    static GameController controller = null;
    static GloftQPUC instance = null;

    // Called when app started or resumed
    public final void startApp() {
        // Stored on every start or resume so static code can always reach the live MIDlet.
        instance = this;
        // The controller is built on the first start and again once its loop has ended (destroyApp
        // or the exit screen left runState below zero). A resume after a pause reuses it and goes
        // straight to resume().
        if (controller == null || GameCanvas.runState < 0) {
            // Create GameController + display
            controller = new GameController(this, Display.getDisplay(this));
            // A negative runState means the game loop is not running. destroyApp sets it to -1, so
            // a later start sets up state and a thread again.
            if (GameCanvas.runState < 0) {
                GameCanvas.width = GameConfig.defaultWidth;
                GameCanvas.height = GameConfig.defaultHeight;
                if (GameConfig.bufferEnabled) {
                    GameCanvas.prevKeyStates = new byte[20];
                    GameCanvas.keyStates = new byte[20];
                }
                
                // A generator that already exists is reseeded rather than replaced, so each launch
                // starts a new sequence.
                long seed = System.currentTimeMillis();
                if (GameCanvas.random == null) {
                    GameCanvas.random = new Random(seed);
                } else {
                    GameCanvas.random.setSeed(seed);
                }
                GameCanvas.runState = 0;
                // The last run's hideNotify may have left it paused.
                GameCanvas.paused = false;
                // runState is set to 0 before the thread starts, so the loop sees a running state
                // from its first check.
                new Thread(controller).start();
            }
        }
        controller.resume();
    }

    // Called when the app is paused
    public final void pauseApp() {
        controller.pause();
        GameCanvas.paused = true;
    }

    // Called when the app is destroyed
    public final void destroyApp(boolean unconditional) {
        if (controller != null) {
            // The controller's thread is expected to stop once it sees runState below zero.
            GameCanvas.runState = -1;
        }
    }
}
