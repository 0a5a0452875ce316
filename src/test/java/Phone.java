import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Test helper: the phone (MicroEmulator, headless, in this JVM) with the game's MIDlet in it. */
public class Phone {

    /** All that the phone and the game print, read by the tests. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Where the phone keeps its record stores. */
    static final File HOME = new File("target/phone");

    static {
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("user.home", HOME.getAbsolutePath());
        try {
            GameServers.start();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Midlet midlet;

    /** A phone with empty record stores starts the MIDlet. */
    static Midlet start() {
        leave();
        delete(HOME);
        return launch();
    }

    /** The next start of the MIDlet on the same phone. */
    static Midlet restart() {
        leave();
        return launch();
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }

    /** Leaves the MIDlet that a test left running, through MobileRated's exit menu. */
    static void leave() {
        if (MIDletBridge.getCurrentMIDlet() instanceof Midlet) {
            Midlet old = (Midlet) MIDletBridge.getCurrentMIDlet();
            if (old.screen != null)
                old.screen.running = false;
            MobileRated.mr_notifyDestroyed();
            waitFor(new Condition() { boolean met() { return current() instanceof List && ((List) current()).getString(0).equals("Exit"); } });
            select("Exit");
        }
    }

    static Midlet launch() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Midlet"});
        waitFor(new Condition() { boolean met() { return MIDletBridge.getCurrentMIDlet() instanceof Midlet && current() instanceof List; } });
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Waits for the screen of that title and returns it. */
    static Displayable shown(final String title) {
        waitFor(new Condition() { boolean met() { return current() != null && title.equals(current().getTitle()); } });
        return current();
    }

    /** Picks the entry of the list on screen, as its select key does. */
    static void select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        fail("no entry " + entry);
    }

    /** A soft key's command on the screen shown. */
    static void command(Command command) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current());
        settle();
    }

    /** Presses and releases a key of the phone. */
    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /** Waits until the phone's event thread has handled all that came before. */
    static void settle() {
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() { done[0] = true; }
        });
        waitFor(new Condition() { boolean met() { return done[0]; } });
    }

    static int mark() {
        return printed.size();
    }

    /** What was printed since the mark. */
    static String printedSince(int mark) {
        synchronized (printed) {
            return new String(printed.toByteArray(), mark, printed.size() - mark);
        }
    }

    static String waitForPrinted(final int mark, final String text) {
        waitFor(new Condition() { boolean met() { return printedSince(mark).indexOf(text) >= 0; } });
        return printedSince(mark);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Sets the month offset that the trial check keeps in its record store (date + Game-Id), so
     * that the check finds the configured date passed or not on any calendar day.
     */
    static void trialMonthOffset(boolean passed) throws Exception {
        int offset = (passed ? 14 : 5) - java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
        RecordStore rs = RecordStore.openRecordStore("date" + midlet.getConfig("Game-Id"), true);
        byte[] data = ("" + offset).getBytes();
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Play Game on MobileRated's menu, while the configured date has not passed: the login form. */
    static Form login() throws Exception {
        trialMonthOffset(false);
        select("Play Game");
        return (Form) shown("Login");
    }

    /** The game, as the login form opens it after the right password. */
    static CowGameCanvas game() throws Exception {
        login();
        midlet.screen = new CowGameCanvas(midlet, 99);
        Display.getDisplay(midlet).setCurrent(midlet.screen);
        return midlet.screen;
    }

    /** The game's main menu, past the loading bar and the intro, on a phone that starts anew. */
    static CowGameCanvas mainMenu() throws Exception {
        start();
        CowGameCanvas game = game();
        waitForState(game, 0);
        key(-5);
        waitForState(game, 1);
        return game;
    }

    /** The game on level 1. */
    static CowGameCanvas playing() throws Exception {
        CowGameCanvas game = mainMenu();
        key(-5);
        waitForState(game, 2);
        return game;
    }

    static void waitForState(final GameScreen screen, final int state) {
        waitFor(new Condition() { boolean met() { return screen.state == state; } });
    }

    static abstract class Condition {
        abstract boolean met();
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static class Tee extends OutputStream {
        final OutputStream out;
        Tee(OutputStream out) { this.out = out; }
        public void write(int b) {
            synchronized (printed) { printed.write(b); }
            try { out.write(b); } catch (Exception e) { }
        }
        public void write(byte[] b, int off, int len) {
            synchronized (printed) { printed.write(b, off, len); }
            try { out.write(b, off, len); } catch (Exception e) { }
        }
    }
}
