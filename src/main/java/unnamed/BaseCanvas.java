/*
 * Base of the game canvas. It keeps the MIDlet's display, shows the Renderer that createRenderer
 * makes, and runs the frame loop: update(), then a repaint that calls paintScreen, but only while
 * that canvas is shown, so a Form put in front of it is left alone. Stores are saved as one record
 * per name in the MIDP record store, in the text form that AppCore.load reads.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas implements Runnable {
    /** The game's canvas: it paints, takes the keys and keeps their state bits. */
    protected Renderer canvas;
    protected Renderer keyInput;
    /** The canvas as the Displayable that show returns to after a Form. */
    protected Displayable display;

    /** What show put on the display last; the canvas is hidden by another program when it is still this. */
    Displayable shown;

    private Display screen;
    private Thread loop;

    public BaseCanvas(MIDlet midlet) {
        screen = Display.getDisplay(midlet);
        canvas = createRenderer();
        keyInput = canvas;
        display = canvas;
    }

    public abstract Renderer createRenderer();

    public abstract void update();

    public abstract void paintScreen(Graphics g);

    public abstract void checkState();

    public abstract void handleKeyInput(int keyCode);

    /** Shows the canvas and starts the frame loop; called once the game is fully constructed. */
    public void start() {
        loop = new Thread(this);
        loop.start();
    }

    /** Ends the frame loop when the MIDlet is destroyed. */
    public void stop() {
        loop = null;
    }

    public void run() {
        // The first update sets the game up, so the canvas is shown only after it.
        update();
        show(canvas);
        while (loop == Thread.currentThread()) {
            if (canvas.isShown()) {
                update();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public void show(Displayable d) {
        shown = d;
        screen.setCurrent(d);
    }

    public static AppCore loadStore(String name) {
        AppCore store = new AppCore();
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                store.load(new String(rs.getRecord(1), "UTF-8"));
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return store;
    }

    public static void saveStore(String name, AppCore store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = store.toString().getBytes("UTF-8");
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
