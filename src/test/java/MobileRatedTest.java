import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** MobileRated, the start and exit menu. */
public class MobileRatedTest {

    static final String URL = "MIDlet requests that the device handle the following URL: ";

    /** kal_mr2's record: normal end, kuid, email. */
    static DataInputStream store() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Phone.record("kal_mr2")));
    }

    @Test
    public void startShowsTheMenuAndKeepsTheKuid() throws Exception {
        Phone.start();
        List menu = (List) Phone.current();
        String[] entries = {"Play Game", "Rate It [link]", "Tell-A-Friend", "More Free Games",
            "Cool Stuff [link]", "Latest Version? [link]", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getString(i));
        DataInputStream first = store();
        first.readBoolean();
        String kuid = first.readUTF();
        assertTrue(kuid.length() > 0);

        Phone.restart();
        DataInputStream next = store();
        assertFalse(next.readBoolean());
        assertEquals(kuid, next.readUTF());
    }

    @Test
    public void linksGoToThePhone() throws Exception {
        Phone.start();
        DataInputStream data = store();
        data.readBoolean();
        String kuid = data.readUTF();
        int mark = Phone.mark();
        Phone.select("Rate It [link]");
        Phone.select("Cool Stuff [link]");
        Phone.select("Latest Version? [link]");
        Phone.waitForPrinted(mark, URL + "http://www.gamedir.example/wap/review_edit.html?product_id=0&instance_id=0");
        Phone.waitForPrinted(mark, URL + "http://www.gamedir.example/wap/other.html?referrer_inst_id=0&kuid=" + kuid);
        Phone.waitForPrinted(mark, URL + "http://www.gamedir.example/wapdir/Application/0/?src=check_latest&referrer_inst_id=0&kuid=" + kuid);

        Phone.select("More Free Games");
        List games = (List) Phone.shown("MORE GAMES");
        assertEquals(8, games.size());
        Phone.select("Top Rated Games [link]");
        Phone.waitForPrinted(mark, URL + "http://www.gamedir.example/wapdir/Applications/Games/?sort=Rating&referrer_inst_id=0&kuid=" + kuid);
        assertSame(games, Phone.current());
        Phone.select("Back");
        assertEquals("Play Game", ((List) Phone.shown("MobileRated")).getString(0));
    }

    @Test
    public void sendEmailToAFriend() throws Exception {
        Phone.start();
        Phone.select("Tell-A-Friend");
        Phone.shown("TELL A FRIEND");
        Phone.select("Send Email");
        Form form = (Form) Phone.shown("SEND EMAIL:");
        int mark = Phone.mark();
        Phone.command(MobileRated.CMD_OK);
        Phone.sleep(300);
        assertSame(form, Phone.current());
        assertTrue(Phone.printedSince(mark).indexOf(URL) < 0);

        ((TextField) form.get(0)).setString("pal@example.com");
        ((TextField) form.get(1)).setString("me@example.com");
        Phone.command(MobileRated.CMD_OK);
        Phone.waitForPrinted(mark, URL + "http://www.gamedir.example/wap/email.html?to=pal@example.com&from=me@example.com&referrer_inst_id=0&kuid=");
        Phone.waitFor(new Phone.Condition() { boolean met() { return Phone.current() instanceof Alert; } });
        assertEquals("Sending email!", ((Alert) Phone.current()).getString());

        Phone.restart();
        Phone.select("Tell-A-Friend");
        Phone.shown("TELL A FRIEND");
        Phone.select("Send Email");
        assertEquals("me@example.com", ((TextField) ((Form) Phone.shown("SEND EMAIL:")).get(1)).getString());
        Phone.command(MobileRated.CMD_CANCEL);
        assertEquals("Play Game", ((List) Phone.shown("MobileRated")).getString(0));
    }

    @Test
    public void sendSmsAsksForTheNumber() throws Exception {
        Phone.start();
        Phone.select("Tell-A-Friend");
        Phone.shown("TELL A FRIEND");
        Phone.select("Send SMS");
        assertTrue(Phone.shown("PHONE #") instanceof TextBox);
        Phone.command(MobileRated.CMD_CANCEL);
        assertEquals("Play Game", ((List) Phone.shown("MobileRated")).getString(0));
    }

    @Test
    public void exitEndsTheMidletNormally() throws Exception {
        final Midlet midlet = Phone.start();
        Phone.select("Exit");
        Phone.waitFor(new Phone.Condition() { boolean met() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
        assertTrue(store().readBoolean());
    }
}
