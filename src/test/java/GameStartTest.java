import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Play Game up to the game's own screens: trial check, login, expired screen and the menus. */
public class GameStartTest {

    static final int FIRE = -5, UP = -1, DOWN = -2, SOFT_KEY = -6;

    @Test
    public void playGameReadsTheTextsCountsTheStartAndAsksToLogIn() throws Exception {
        Midlet midlet = Phone.start();
        Form login = Phone.login();
        assertEquals("Play", midlet.tokens[0]);
        assertEquals("THE END", midlet.tokens[39]);
        assertEquals("Sheriff of Cow County", ((StringItem) login.get(0)).getText());
        assertEquals("1", new String(Phone.record("save_cs101")));

        Phone.restart();
        Phone.select("Play Game");
        Phone.shown("Login");
        assertEquals("2", new String(Phone.record("save_cs101")));
    }

    @Test
    public void theFirstPlayKeepsTheTrialsMonthOffset() throws Exception {
        Phone.start();
        Phone.select("Play Game");
        Phone.waitFor(new Phone.Condition() { boolean met() { return Phone.current() instanceof Form || Phone.current() instanceof CowGameCanvas; } });
        // Calendar months count from 0, the configured one (12) from 1: they never match, so the offset is 1.
        assertEquals("1", new String(Phone.record("date101")));
    }

    @Test
    public void everyTextWrapsOnTheNarrowestScreen() throws Exception {
        Midlet midlet = Phone.start();
        CowGameCanvas game = Phone.game();
        for (int i = 0; i < 40; i++)
            game.drawWrappedText(midlet.tokens[i], 0, 0, 0, 20);
        game.drawWrappedText("Howdy^partner", 0, 0, 0, 20);
        game.drawWrappedText("Hi there^partner", 0, 0, 0, 20);
        assertEquals(null, midlet.tokens[40]);
    }

    @Test
    public void aWrongPasswordOrThePhonesPauseKeepsTheLoginForm() throws Exception {
        Midlet midlet = Phone.start();
        Form login = Phone.login();
        midlet.passwordField.setString("cowboy");
        midlet.itemStateChanged(midlet.passwordField);
        midlet.passwordField.setString("");
        midlet.itemStateChanged(midlet.passwordField);
        midlet.pauseApp();
        Phone.sleep(300);
        assertSame(login, Phone.current());
        assertEquals(null, midlet.screen);
    }

    @Test
    public void thePassedDateShowsTheExpiredScreenWhoseFireLeaves() throws Exception {
        Midlet midlet = Phone.start();
        Phone.trialMonthOffset(true);
        Phone.select("Play Game");
        Phone.waitFor(new Phone.Condition() { boolean met() { return Phone.current() instanceof CowGameCanvas; } });
        CowGameCanvas screen = midlet.screen;
        assertEquals(5, screen.state);
        Phone.key(DOWN);
        int scrolled = screen.dialogOffset;
        assertTrue(scrolled < 5);
        Phone.key(UP);
        assertTrue(screen.dialogOffset > scrolled);
        Phone.key(FIRE);
        assertEquals("Exit", ((List) Phone.shown("MobileRated")).getString(0));
        screen.thread.join(5000);
        assertFalse(screen.thread.isAlive());
        Phone.select("Exit");
        Phone.waitFor(new Phone.Condition() { boolean met() { return !(MIDletBridge.getCurrentMIDlet() instanceof Midlet); } });
    }

    @Test
    public void theLoadingBarFillsThenTheSplashTakesACheatCodeAndFireOpensTheMenu() throws Exception {
        Phone.start();
        CowGameCanvas game = Phone.game();
        assertEquals(99, game.state);
        Phone.waitForState(game, 0);
        assertEquals(100, game.loadProgress);
        int[] code = {'1', '2', '4', '3', '3', '2'};
        for (int i = 0; i < code.length; i++)
            Phone.key(code[i]);
        assertEquals("124332", game.cheatInput);
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
    }

    @Test
    public void theMainMenuGoesRoundOpensHelpAndLeaves() throws Exception {
        CowGameCanvas game = Phone.mainMenu();
        assertEquals(4, game.menuSize);
        Phone.key(UP);
        assertEquals(3, game.menuIndex);
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(1, game.menuIndex);
        Phone.key(FIRE);
        Phone.waitForState(game, 6);
        Phone.key(DOWN);
        assertEquals(-10, game.dialogOffset);
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
        game.menuIndex = 2;
        int mark = Phone.mark();
        Phone.key(FIRE);
        assertEquals("Exit", ((List) Phone.shown("MobileRated")).getString(0));
        assertFalse(game.running);
        Phone.sleep(300);
        assertTrue(Phone.printedSince(mark).indexOf("Server request") < 0);
        Phone.select("Exit");
        Phone.waitFor(new Phone.Condition() { boolean met() { return !(MIDletBridge.getCurrentMIDlet() instanceof Midlet); } });
    }

    @Test
    public void thePauseMenuOpensOverAScreenAndLeadsOn() throws Exception {
        Midlet midlet = Phone.start();
        CowGameCanvas game = Phone.game();
        Phone.waitForState(game, 0);
        Phone.key(SOFT_KEY);
        assertEquals(4, game.state);
        Phone.key(FIRE);
        assertEquals(0, game.state);
        Phone.key(FIRE);
        Phone.waitForState(game, 1);

        midlet.pauseApp();
        assertEquals(4, game.state);
        Phone.key(DOWN);
        assertEquals(2, game.subMenuIndex);
        Phone.key(FIRE);
        Phone.waitForState(game, 6);
        Phone.key(SOFT_KEY);
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(3, game.subMenuIndex);
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
        Phone.key(SOFT_KEY);
        Phone.key(UP);
        assertEquals(4, game.subMenuIndex);
        Phone.key(FIRE);
        assertEquals("Exit", ((List) Phone.shown("MobileRated")).getString(0));
    }
}
