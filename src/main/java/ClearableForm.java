/*
 * Shows a text on a form that replaces the current screen and offers Clear and Cancel. Clear calls
 * ChatLog.deleteHistory before closing, and Cancel only closes. Closing empties the form, removes
 * both commands and returns to the screen that was showing when the form was built.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ClearableForm extends Form implements CommandListener
{

  private Displayable previous;
  private String label = null;

  private static Command clearCommand;
  private static Command cancelCommand;

  /**
   * Builds an empty, untitled form with no commands, no listener and no screen to return to.
   */
  public ClearableForm() {
    super("");
  }

  public ClearableForm(String title, String text) {
    super(title);

    // The current screen must be read before setCurrent replaces it, or closeForm would have
    // nothing to return to.
    previous = Colibry.display.getCurrent();
    Colibry.display.setCurrent(this);

    cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    clearCommand = new Command("Clear", Command.CANCEL, 2);
    this.addCommand(clearCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
    this.append(text);
  }

  // vrat predchadzajucu obrazovku
  public void closeForm() {
    while (this.size() > 0) {
      this.delete(0);
    }

    this.removeCommand(clearCommand);
    this.removeCommand(cancelCommand);

    Colibry.display.setCurrent(previous);
  }

  // Handle clear and cancel buttons
  public void commandAction(Command c, Displayable s) {
    try {
      if (c == clearCommand) {
        ChatLog.deleteHistory();
	closeForm();
      } else if (c == cancelCommand) {
        closeForm();
      }
    } catch (Exception e) {}
  }

}
