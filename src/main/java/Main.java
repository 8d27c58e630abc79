import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public AdventureCanvas canvas;
    public boolean started = false;

    public void startApp() {
        if (!started) {
            this.started = true;
            // Guarded by started because the platform calls startApp again after every pauseApp;
            // this makes sure only one canvas and one game thread are ever created.
            Display.getDisplay(this).setCurrent(this.canvas = new AdventureCanvas());
            this.canvas.setFullScreenMode(true);
            new Thread() {
                // startGame blocks for the whole game. Only after it returns is the tick thread
                // stopped and the MIDlet destroyed, unless the platform ends it first (destroyApp).
                public void run() {
                    canvas.startGame(Main.this);
                    canvas.stopTickThread();
                    notifyDestroyed();
                }
            }.start();
        }
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        this.canvas.running = false;
        notifyDestroyed();
    }
}
