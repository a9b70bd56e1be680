package unnamed;

import static org.junit.Assert.assertEquals;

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
        emu.fire();
        emu.await(4, -1);
        emu.fire();
        emu.await(19, 0);
        assertEquals(0, emu.intField("pageIndex"));
        emu.press(emu.key(Canvas.DOWN));
        assertEquals(1, emu.intField("pageIndex"));
        emu.press(emu.key(Canvas.UP), 2);
        assertEquals(8, emu.intField("pageIndex"));
    }

    @Test
    public void splashesPassByTime() throws Exception {
        Emulator emu = Emulator.start();
        emu.await(19, 5);
    }
}
