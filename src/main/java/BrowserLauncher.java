import javax.microedition.midlet.MIDlet;

/**
 * Hands the promotion browser's URL to the platform. The game sets url and then pending; this
 * thread polls them while the game loop runs, so platformRequest is never called from paint().
 */
final class BrowserLauncher implements Runnable {

    static String url;
    static boolean pending;
    private final MIDlet midlet;

    BrowserLauncher(MIDlet midlet) {
        this.midlet = midlet;
        new Thread(this).start();
    }

    public void run() {
        while (GameCanvas.runState >= 0) {
            if (pending) {
                String u = url;
                pending = false;
                try {
                    // true means the suite must exit before the platform serves the request.
                    if (u != null && u.length() > 0 && midlet.platformRequest(u)) {
                        GameCanvas.runState = -1;
                    }
                } catch (Exception e) {
                    // ConnectionNotFoundException: the platform cannot handle this URL.
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
