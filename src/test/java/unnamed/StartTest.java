package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashesSoundPromptAndTitleLeadToTheMenuCarousel() throws Exception {
        Emulator emu = Emulator.start();
        emu.await(1, -1);
        emu.press(Canvas.KEY_NUM5);
        emu.await(2, -1);
        emu.press(Canvas.KEY_NUM5);
        emu.await(3, -1);
        emu.press(Canvas.KEY_NUM5);
        emu.await(19, 5);
        emu.press(emu.key(Canvas.FIRE));
        emu.await(4, -1);
        emu.press(emu.key(Canvas.FIRE));
        emu.await(19, 0);
        Object item = emu.field("pageIndex");
        emu.press(emu.key(Canvas.DOWN));
        Thread.sleep(500);
        assertNotEquals(item, emu.field("pageIndex"));
        emu.press(emu.key(Canvas.UP));
        Thread.sleep(500);
        assertEquals(item, emu.field("pageIndex"));
    }
}
