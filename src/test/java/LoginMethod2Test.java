/*
 * Logs in after choosing login method 2 in Settings. Checks that the roster loads with one of its
 * two contacts online and the friend in the second row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LoginMethod2Test {

    @Test
    public void loginByMethod2ReadsSessionFromCookie() throws Exception {
        String me = Jabber.newUser("localhost", "pw");
        String friend = Jabber.newUser("localhost", "pw");
        Jabber.befriend(new Jabber(me, "localhost", "pw"), new Jabber(friend, "localhost", "pw"));

        Phone.start();
        Phone.press("Settings");
        Phone.waitScreen("Settings");
        Phone.choose("Method:", 2);
        Phone.press("Save");
        List roster = Phone.login(me, "pw", "localhost");
        // The title ends with the online count over the total, then the status.
        Phone.waitFor(() -> roster.size() == 2 && roster.getTitle().endsWith("(1/2)Online"));
        assertEquals(friend, roster.getString(1));
    }
}
