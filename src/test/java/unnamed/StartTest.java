/*
 * Walks a fresh game from launch through screen states 1, 2 and 3 to the menu carousel by key
 * presses, then checks the carousel's pageIndex and the opacity of its banners. The second test
 * presses nothing and waits for the same menu page to be reached on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashesSoundPromptAndTitleLeadToTheMenuCarousel() throws Exception {
        Emulator emu = Emulator.start();
        emu.await(1, -1);
        // KEY_NUM5 moves on from each of states 1, 2 and 3 in turn.
        emu.press(Canvas.KEY_NUM5);
        emu.await(2, -1);
        emu.press(Canvas.KEY_NUM5);
        emu.await(3, -1);
        emu.press(Canvas.KEY_NUM5);
        emu.await(19, 5);
        emu.fire();
        emu.await(4, -1);
        emu.fire();
        emu.await(19, 0);
        assertEquals(0, emu.intField("pageIndex"));
        // The placeholder banners use palette colour 0 alone, not the transparent colour 6: opaque.
        List<int[]> banners = new ArrayList<int[]>();
        Graphics g = new Graphics() {
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
                // The buffer is cloned, so later changes to the caller's array do not alter what
                // was kept.
                banners.add(rgb.clone());
            }
        };
        Display.getDisplay(emu.midlet).callSerially(() -> emu.game.paintScreen(g));
        // The first paint's three drawRGB calls are waited for.
        emu.until(() -> banners.size() == 3);
        for (int[] banner : banners) {
            for (int pixel : banner) {
                // pixel >>> 24 is the alpha byte, and 0xFF is full.
                assertEquals(0xFF, pixel >>> 24);
            }
        }
        emu.press(emu.key(Canvas.DOWN));
        assertEquals(1, emu.intField("pageIndex"));
        // Two UP presses from page 1 go to 0 and then wrap to 8.
        emu.press(emu.key(Canvas.UP), 2);
        assertEquals(8, emu.intField("pageIndex"));
    }

    @Test
    public void splashesPassByTime() throws Exception {
        Emulator emu = Emulator.start();
        emu.await(19, 5);
    }
}
