/*
 * Shows a contact's queued messages one at a time and lets the user step through, save or dismiss
 * them. showItem remembers the current screen, shows the first pending item and switches to this
 * form. commandAction then pulls further items with Next, writes the shown text to the chat
 * history with Save, or clears it with Cancel. Save and Cancel both return to the remembered
 * screen. Every message shown lowers the shared Colibry.messageCount.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ChatForm extends Form implements CommandListener {
   private Displayable returnDisplay;
    /**
     * Static, and assigned again by every constructor; commandAction matches commands by reference
     * against these fields.
     */
    private static Command cancelCommand;
    private static Command saveCommand;
    private static Command nextCommand;

    private String text = null;

    public ChatForm() {
        super("");
    saveCommand = new Command("Save", Command.OK, 99);
    nextCommand = new Command("Next", Command.CANCEL, 1);
    cancelCommand = new Command("Cancel", Command.CANCEL, 3);
       addCommand(cancelCommand);
       addCommand(saveCommand);
       setCommandListener(this);
    }
    
    public void setText(String text) {
        this.text = new String(text);

        // The form holds at most one item: older items are deleted before the new text is
        // appended.
        while (this.size() > 0) {
            this.delete(0);
        }

        append(this.text);
    }
    
    public String getText() {
        return this.text;
    }
    
    public void showItem(Contact item) {
        // Captured before setCurrent(this) so that goBack returns to the screen that opened the
        // form.
        returnDisplay = Colibry.display.getCurrent();
        this.setTitle(Colibry.currentContact.getName());
        setText(item.pollPendingItem());
        
        // The counter is clamped at zero, and at zero the roster title loses its message mark.
        Colibry.messageCount--;
        if(Colibry.messageCount < 1) {
          Colibry.messageCount = 0;
          Colibry.roster.setMessageMark(false);
        }
        Colibry.roster.updateContact(item);
        // Next is offered only while the contact still has queued items.
        if(item.pendingCount() > 0) {
           addCommand(nextCommand);
        }
        Colibry.display.setCurrent(this);
        System.gc();
    }

    public void goBack() {
        Colibry.display.setCurrent(returnDisplay);
    }

    public void showNextCommand() {
        addCommand(nextCommand);
    }
    
    public void commandAction(Command command, Displayable display) {
        try {
            if (command == cancelCommand) {
                setText("");
                goBack();
                System.gc();
            } else if (command == nextCommand) {
                if (Colibry.currentContact.pendingCount() > 0) {
                    setText(Colibry.currentContact.pollPendingItem());
                    Colibry.roster.updateContact(Colibry.currentContact);
                    if(Colibry.currentContact.pendingCount() < 1) {
                      // Next removes itself once the last pending item has been shown.
                      removeCommand(nextCommand);
                    }
                    Colibry.messageCount--;
                    if(Colibry.messageCount < 1) {
                      Colibry.messageCount = 0;
                      Colibry.roster.setMessageMark(false);
                    }
                }
            } else if (command == saveCommand) {
                // Stored as the title, '>' and the text, so title "X" with text "hi" becomes
                // "X>hi".
                ChatLog.appendHistory(getTitle()+">"+getText());
                setText("");
                goBack();
            }
        }
        catch (Exception e) {}
    }
}
