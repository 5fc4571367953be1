import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WrongPasswordTest {

    @Test
    public void wrongPasswordGivesErrorAlertAndNoRoster() throws Exception {
        String me = Jabber.newUser("localhost", "pw");
        Phone.start();
        Phone.waitScreen("Colibry IM HT 2.2");
        Phone.fill("User *", me);
        Phone.fill("Pass *", "wrong");
        Phone.fill("Server", "localhost");
        Phone.fill("Gate\n(look settings):", Jabber.GATE);
        Phone.press("Login");
        // the error element's type, Prosody giving no text or code
        assertEquals("auth", Phone.alertText("Error"));
        assertEquals(0, Colibry.roster.size());
    }
}
