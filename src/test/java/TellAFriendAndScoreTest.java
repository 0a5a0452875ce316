import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SMS radio, the score server and the SMS gateway, through their stand-ins. */
public class TellAFriendAndScoreTest {

    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

    /** Reverses Midlet.encodeString: each character stands behind a digit N and N random digits. */
    static String decode(String encoded) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < encoded.length(); i += 2 + (encoded.charAt(i) - '0'))
            text.append(encoded.charAt(i + 1 + (encoded.charAt(i) - '0')));
        return text.toString();
    }

    static String parameter(String url, String name) {
        int start = url.indexOf("&" + name + "=") + name.length() + 2;
        int end = url.indexOf('&', start);
        return url.substring(start, end < 0 ? url.length() : end);
    }

    @Test
    public void aFinishedLevelsScoreIsSentOnceWhenTheGameIsLeft() throws Exception {
        final CowGameCanvas game = Phone.playing();
        CowGameTest.landed(game);
        CowGameTest.pause(game);
        game.enemies.removeAllElements();
        game.killCount = game.targetCount;
        game.scoreGain = 20;
        game.heroX = 27 * 20 - 30;
        game.cameraX = game.heroX;
        CowGameTest.resume(game);
        Phone.press(RIGHT);
        Phone.waitFor(new Phone.Condition() { boolean met() { return game.level == 2; } });
        Phone.release(RIGHT);
        assertEquals("120", game.midlet.score);
        Phone.waitForState(game, 2);

        int mark = Phone.mark();
        game.midlet.pauseApp();
        game.subMenuIndex = 4;
        Phone.key(FIRE);
        Phone.waitForState(game, 1);
        game.menuIndex = 3;
        Phone.key(FIRE);
        String printed = Phone.waitForPrinted(mark, "Server request: GET http://scores.example/sg.php?game=101&score=120&id=");
        Phone.sleep(300);
        printed = Phone.printedSince(mark);
        String url = printed.substring(printed.indexOf("http://scores.example"), printed.indexOf('\n', printed.indexOf("http://scores.example"))).trim();
        assertEquals(printed.indexOf("Server request"), printed.lastIndexOf("Server request"));
        assertEquals("120", decode(parameter(url, "id")));
        assertEquals("1", decode(parameter(url, "encrypt")));
        assertEquals("7", parameter(url, "val"));
    }

    @Test
    public void theGamesFifthEntrySendsTheFriendsNumberToTheSmsGateway() throws Exception {
        System.setProperty("wireless.messaging.sms.smsc", "+15550100");
        try {
            CowGameCanvas game = Phone.mainMenu();
            assertEquals(5, game.menuSize);
            Phone.key(UP);
            assertEquals(4, game.menuIndex);
            Phone.key(FIRE);
            Phone.waitForState(game, -1);
            int[] keys = {'5', '5', '5', '1', '2', '9', '*', '3'};
            for (int i = 0; i < keys.length; i++)
                Phone.key(keys[i]);
            assertEquals("555123", game.friendNumber);
            Phone.key(DOWN);
            assertEquals(-10, game.dialogOffset);
            int mark = Phone.mark();
            Phone.key('#');
            Phone.waitForPrinted(mark, "Server request: GET http://sms.example/sms.php?game=101&friend=555123&profile=7");
            Phone.waitForState(game, 1);
        } finally {
            System.clearProperty("wireless.messaging.sms.smsc");
        }
    }

    @Test
    public void mobileRatedSendsItsLinkBySmsAndCancelStopsWaiting() throws Exception {
        Phone.start();
        DataInputStream store = new DataInputStream(new ByteArrayInputStream(Phone.record("kal_mr2")));
        store.readBoolean();
        String kuid = store.readUTF();
        Phone.select("Tell-A-Friend");
        Phone.shown("TELL A FRIEND");
        Phone.select("Send SMS");
        TextBox number = (TextBox) Phone.shown("PHONE #");
        number.setString("5550123");
        int mark = Phone.mark();
        synchronized (System.out) {
            Phone.command(MobileRated.CMD_OK);
            Form wait = (Form) Phone.shown("PLEASE WAIT");
            assertEquals("Sending SMS to 5550123...", ((StringItem) wait.get(0)).getText());
            Phone.command(MobileRated.CMD_CANCEL);
            assertEquals("Play Game", ((List) Phone.shown("MobileRated")).getString(0));
        }
        Phone.waitForPrinted(mark, "SMS to sms://+5550123: http://www.gamedir.example/wapdir/Application/0/?src=sms_friend&referrer_inst_id=0&kuid=" + kuid);
        Phone.sleep(300);
        assertTrue(Phone.current() instanceof List);

        Phone.select("Tell-A-Friend");
        Phone.shown("TELL A FRIEND");
        Phone.select("Send SMS");
        ((TextBox) Phone.shown("PHONE #")).setString("5550124");
        Phone.command(MobileRated.CMD_OK);
        Phone.waitFor(new Phone.Condition() { boolean met() { return Phone.current() instanceof Alert; } });
        assertEquals("SMS sent!", ((Alert) Phone.current()).getString());
        Phone.waitForPrinted(mark, "SMS to sms://+5550124: ");
    }
}
