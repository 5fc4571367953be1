/*
 * Builds a contact entry form, either blank for a given transport or filled from an existing
 * Contact. On Add, it turns the fields into a user@domain address and sends a roster add, plus a
 * subscribe request when the roster is not yet subscribed to that address. Type 0 asks for a user
 * and a server. Types 1 to 4 ask only for the user and take the domain from gateway. Both
 * constructors remember the current screen for closeForm, but neither puts the form on the display
 * itself.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ContactForm extends Form implements CommandListener {
      private TextField user;
      private TextField domain;
      private TextField nick;
      
      /**
       * Transport selector from 0 to 4; it decides which fields exist and whether buildContact
       * reads the domain field or uses gateway.
       */
      private int type;
      
      /** domena servera kontaktu */
      private String gateway;
      
      
      
      /** Screen to return to after closing */
      private Displayable previous;
      /** command for confirming the changes */
      private static Command okCommand;
      /** no changes */
      private static Command cancelCommand;
      
      /**
       * Form for adding a contact. The type selects the transport: 0 is Jabber, and 1-4 are
       * gateways built on the server domain.
       */
      public ContactForm(int type, String server) {
            super("Contact");
            this.type = type;
            // adresa servera bez prveho segmentu
            int lx = server.indexOf('.');
            
            // Drops the first label: for server "talk.example.org", lx is 4 and temp becomes
            // "example.org". With no dot at all, lx is -1 and temp is the whole name.
            String temp = server.substring(lx +  1);
            
            // If the remainder has no dot, the full name is kept: "example.com" would leave only
            // "com", so temp reverts to "example.com" and gateways become names like
            // "icq.example.com".
            if (temp.indexOf('.') == -1) temp = server;
            
            // Set up form
            switch (type) {
              // Only this case creates the domain field; every other type leaves it null, which is
              // why buildContact reads it just for type 0.
              case 0: // Jabber Contact
                setTitle("Jabber contact");
                user = new TextField("User *", "", 256, TextField.ANY);
                domain = new TextField("Server", "", 256, TextField.ANY);
                this.append(user);
                this.append(domain);
                break;
              case 1: // ICQ contact
                setTitle("ICQ contact");
                // A NUMERIC field with a 16-character limit, so only digits can be typed.
                user = new TextField("ICQ# *", "", 16, TextField.NUMERIC);
                
                gateway = "icq." + temp;
                this.append(user);
                break;
              case 2: // Yahoo! Contact
                setTitle("Yahoo! Messenger contact");
                user = new TextField("User *", "", 256, TextField.ANY);
                
                gateway = "yahoo." + temp;
                this.append(user);
                break;
              case 3: // MSN Contact
                setTitle("MSN contact");
                user = new TextField("User *", "", 256, TextField.ANY);
                gateway = "msn." + temp;
                this.append(user);
                break;
              case 4: // AIM Contact
                setTitle("AIM contact");
                user = new TextField("Screen *", "", 256, TextField.ANY);
                
                gateway = "aim." + temp;
                this.append(user);
                break;
            }

            // The nick field is added for every type, after the transport fields; with a type
            // outside 0 to 4 it is the only field and user stays null.
            nick = new TextField("Nick", "", 64, TextField.ANY);
            this.append(nick);
            
            previous = Colibry.display.getCurrent();
            okCommand = new Command("Add",Command.OK, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
            this.addCommand(okCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(this);
      }
      
      /**
       * Fills the form from an existing contact; for types 1 to 4 the gateway is the contact's
       * stored domain, not one derived from a server name.
       */
      public ContactForm(Contact c) {
            super("Contact");
            // typ kontaktu
            type = c.getServiceType();

            // Set up form
            switch (type) {
              case 0: // Jabber Contact
                setTitle("Jabber contact");
                user = new TextField("User *", c.getUsername(), 256, TextField.ANY);
                domain = new TextField("Server", c.getDomain(), 256, TextField.ANY);
                this.append(user);
                this.append(domain);
                break;
              case 1: // ICQ contact
                setTitle("ICQ contact");
                user = new TextField("ICQ# *", c.getUsername(), 16, TextField.NUMERIC);
                gateway = c.getDomain();
                this.append(user);
                break;
              case 2: // Yahoo! Contact
                setTitle("Yahoo! contact");
                user = new TextField("User *", c.getUsername(), 256, TextField.ANY);
                gateway = c.getDomain();
                this.append(user);
                break;
              case 3: // MSN Contact
                setTitle("MSN contact");
                user = new TextField("User *", c.getUsername(), 256, TextField.ANY);
                gateway = c.getDomain();
                this.append(user);
                break;
              case 4: // AIM Contact
                setTitle("AIM contact");
                user = new TextField("User *", c.getUsername(), 256, TextField.ANY);
                gateway = c.getDomain();
                this.append(user);
                break;
            }
            
            nick = new TextField("Nick", c.getName(), 64, TextField.ANY);
            this.append(nick);
            previous = Colibry.display.getCurrent();
            // The button still reads "Add" when editing, and commandAction sends the same roster
            // add as for a new contact.
            okCommand = new Command("Add",Command.OK, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
            this.addCommand(okCommand);
            this.addCommand(cancelCommand);
            this.setCommandListener(this);
      }
      
      /**
       * The fields are deleted before returning, so a closed form shows nothing if it is made
       * current again.
       */
      public void closeForm() {
        // Remove all entries
        while (this.size() > 0) {
          this.delete(0);
        }

        Colibry.display.setCurrent(previous);
      }
      
      public void commandAction(Command c, Displayable s) {
        // Get new user contact info and send it
        if (c == okCommand) {
            // The form closes after a successful Add. A failure while building or sending is
            // shown, and the form stays open.
            try {
              // The contact is built first, so a failure there sends nothing; the subscribe is
              // sent only after the roster add.
              Contact cnew = buildContact();
              // Add contact to roster
	      Colibry.connection.sendStanza(Colibry.packetFactory.createRosterAdd(cnew));
	      
                // Do we need to send a new presence request?
              if (Colibry.roster.isSubscribedTo(cnew.getJid()) == false) {
		Colibry.connection.sendStanza(Colibry.packetFactory.createSubscribe(cnew.getJid()));
	      }
              closeForm();
            } catch (Exception e) {
              Colibry.display.setCurrent(new Alert("Exception", e.toString(), null, AlertType.ERROR));
            }
	// Close form
        } else if (c == cancelCommand) {
            closeForm();
        }
      }

        public Contact buildContact() {
          // Jabber server
          if (type == 0) {
            // Type 0 reads the domain field on each Add; fewer than four characters, including an
            // empty field, falls back to jabber.org.
            gateway = domain.getString();
            if (gateway == null || gateway.length() < 4) gateway = "jabber.org";
          }

          String s = user.getString() + '@' + gateway;
          String n = nick.getString();

          return new Contact(s, n);
        }
}
