/*
 * Starts the MIDlet and checks the login form's labels and default server, then the empty history
 * screen and the error for a login with no user or password. It ends on the roster shown before
 * any login, where deleting must fail because no contact is selected.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLoginFormAndLoginNeedsUserAndPassword() throws Exception {
        Phone.start();
        Form form = (Form) Phone.waitScreen("Colibry IM HT 2.2");
        String[] labels = { "User *", "Pass *", "Server", "Gate\n(look settings):" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], form.get(i).getLabel());
        }
        assertEquals("jabber.ru", ((TextField) form.get(2)).getString());
        // The fifth item, index 4, is the save-password choice and follows the four fields.
        assertEquals("Save password?", form.get(4).getLabel());

        Phone.press("History");
        // The history screen's title is spelt "Histrory", and the wait must use it as it stands.
        assertEquals("History is Empty", ((StringItem) ((Form) Phone.waitScreen("Histrory")).get(0)).getText());
        Phone.press("Cancel");
        Phone.waitScreen(form);

        Phone.press("Login");
        assertEquals("Insert username and password!", Phone.alertText("Error"));

        // the roster before any login has no contact to select
        Colibry.display.setCurrent(Colibry.roster);
        Phone.waitScreen(Colibry.roster);
        Phone.press("Delete contact");
        assertEquals("Cann't delete!", Phone.alertText("Error"));
    }
}
