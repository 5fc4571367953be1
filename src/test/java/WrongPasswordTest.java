import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WrongPasswordTest {

    @Test
    public void wrongPasswordGivesErrorAlertAndNoRoster() throws Exception {
        String me = Jabber.newUser("localhost", "pw");
        Phone.start();
        // This overload presses Login without waiting for the roster, which never comes.
        Phone.login(me, "wrong", "localhost", Jabber.GATE);
        // the error element's type, Prosody giving no text or code
        assertEquals("auth", Phone.alertText("Error"));
        // A failed login leaves the roster empty.
        assertEquals(0, Colibry.roster.size());
    }
}
