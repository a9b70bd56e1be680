/*
 * Runs the game in an emulator through score upload and dedication sending, against a local HTTP
 * stub launched as a child process. Each test checks the text the game shows, the request line the
 * stub printed and what the store holds after a restart. Tests that expect a reply call
 * startServer before the game sends anything; stopServer runs after every test.
 * failedUploadIsShownAndKeepsTheFlag starts no server, so the game's request fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class UploadTest {
    /**
     * Stays null in tests that start no server, which is why stopServer checks it.
     */
    private Process server;
    /**
     * Filled by the reader thread while the test thread reads it; StringBuffer's methods are
     * synchronized.
     */
    private final StringBuffer requests = new StringBuffer();

    /** Starts stubs/ScoreServer.java, as the README does, and collects what it prints. */
    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merged stderr means a startup error, such as a port already bound, reaches the readLine
        // check below instead of being lost.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // Blocks until the stub prints its first line, which it does only after both listeners
        // have started. Any other first line fails the test.
        assertEquals("score server ready", out.readLine());
        Thread reader = new Thread(() -> {
            try {
                // Drains the stub's output until the process ends, keeping one line per request it
                // answered.
                for (String line; (line = out.readLine()) != null;) {
                    requests.append(line).append('\n');
                }
            } catch (java.io.IOException ex) {
                // the server has stopped
            }
        });
        // A daemon thread cannot keep the test JVM alive after the run.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() {
        // Config2.source is static, so the value set by dedicatedCopyShowsItsMessageOnTheTitle
        // would otherwise carry into later tests.
        Config2.source = "";
        if (server != null) {
            server.destroy();
        }
    }

    /** The game with a new top score of ABC, 50 points, not yet uploaded, at its high-score table. */
    private Emulator tableWithNewTopScore() throws Exception {
        Emulator emu = Emulator.start();
        emu.await(1, -1);
        // Record "1" begins with 1, which the tests read as "not yet uploaded"; the top entry is
        // ABC with 50.
        emu.store().put("1", "1;ABC:50;---:0;---:0;---:0;---:0");
        // Saved before the restart so the restarted game loads the seeded table.
        BaseCanvas.saveStore("MOLLYWNDRLND", emu.store());
        emu = emu.restart().toMenu();
        emu.openMenuItem(2);
        emu.await(19, 4);
        return emu;
    }

    private Form form(Emulator emu) throws Exception {
        emu.until(() -> Display.getDisplay(emu.midlet).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(emu.midlet).getCurrent();
    }

    /** Chooses the form's command with this label, as its soft key does. */
    private void command(Emulator emu, Form form, String label) throws Exception {
        // getCommands is not public, so reflection reads the commands the form holds.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Dispatching through the display access invokes the game's own command listener.
                MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess().commandAction(c, form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private void awaitAnswer(Emulator emu) throws Exception {
        emu.await(24, -1);
        // Waits for both a non-empty message and animate set to true.
        emu.until(() -> emu.game.errorText.length() > 0 && ((Boolean) emu.field("animate")).booleanValue());
    }

    @Test
    public void uploadSendsTheTopScoreAndClearsItsFlag() throws Exception {
        startServer();
        Emulator emu = tableWithNewTopScore();
        emu.press(48);
        emu.await(22, -1);
        Form form = form(emu);
        ((TextField) form.get(2)).setString("5551234");
        command(emu, form, "Send");
        awaitAnswer(emu);
        assertEquals("Upload Successful", emu.game.errorText);
        // The stub prefixes each line with the request path, so a matching map text is never at
        // index 0 and > 0 suffices.
        assertTrue(requests.toString(), requests.indexOf("playerName=ABC, playerPhone=5551234, score=50") > 0);
        emu.fire();
        emu.await(19, 0);
        emu = emu.restart();
        // After the upload and a restart, the leading 0 shows the flag cleared while the entry is
        // kept.
        assertEquals("0;ABC:50;---:0;---:0;---:0;---:0", emu.store().get("1"));
        assertEquals("5551234", emu.store().get("4"));
    }

    @Test
    public void emptyCodeStaysOnTheFormAndBackReturnsToTheTable() throws Exception {
        Emulator emu = tableWithNewTopScore();
        emu.press(48);
        command(emu, form(emu), "Send");
        // A fixed pause gives the game time to react before the screen is checked.
        Thread.sleep(300);
        assertEquals(22, emu.game.screenState);
        command(emu, form(emu), "Back");
        emu.await(19, 4);
    }

    @Test
    public void failedUploadIsShownAndKeepsTheFlag() throws Exception {
        Emulator emu = tableWithNewTopScore();
        emu.press(48);
        Form form = form(emu);
        ((TextField) form.get(2)).setString("5551234");
        command(emu, form, "Send");
        awaitAnswer(emu);
        assertTrue(emu.game.errorText, emu.game.errorText.indexOf("Exception") >= 0);
        emu.fire();
        emu.await(19, 0);
        // After a failed upload the flag character is still '1'.
        assertEquals('1', emu.store().get("1").charAt(0));
    }

    @Test
    public void dedicationSendsTheFiveFieldsAndKeepsTheSenderNumber() throws Exception {
        startServer();
        Emulator emu = Emulator.start().toMenu();
        emu.openMenuItem(7);
        Form form = form(emu);
        ((TextField) form.get(0)).setString("Ann Lee");
        ((TextField) form.get(1)).setString("5551234");
        ((TextField) form.get(2)).setString("Bob");
        ((TextField) form.get(3)).setString("5559876");
        ((TextField) form.get(4)).setString("Tom & Jerry = 100% fun!");
        command(emu, form, "Send");
        awaitAnswer(emu);
        assertEquals("Dedication sent", emu.game.errorText);
        // The stub prints parameters in the order they arrive, and the closing brace shows msg
        // comes last. The &, = and % in the message must survive encoding and decoding unchanged.
        assertTrue(requests.toString(), requests.indexOf(
            "rnum=5559876, rname=Bob, snum=5551234, sname=Ann Lee, msg=Tom & Jerry = 100% fun!}") > 0);
        emu.fire();
        emu.await(19, 0);
        emu.openMenuItem(7);
        // Reopening the form shows the sender's number again.
        assertEquals("5551234", ((TextField) form(emu).get(1)).getString());
    }

    @Test
    public void dedicatedCopyShowsItsMessageOnTheTitle() throws Exception {
        Config2.source = "msg=Happy birthday from all of us\nsname=Ann\nrname=Bob\n";
        Emulator emu = Emulator.start();
        emu.await(23, -1);
        emu.until(() -> emu.field("creditLines") != null);
        // The credit lines joined with spaces must give back the whole message.
        assertEquals("Happy birthday from all of us", String.join(" ", (String[]) emu.field("creditLines")));
        emu.fire();
        emu.await(19, -1);
    }
}
