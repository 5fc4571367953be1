/*
 * Form that shows one text, replaced in full by setText, and whose goBack returns to the screen
 * that was current when the object was constructed.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TextScreen extends Form
{

  private Displayable previous = Colibry.display.getCurrent();
  private String text = null;

  public TextScreen() {
    super("");
  }

  public void goBack()
  {
    Colibry.display.setCurrent(previous);
  }


  public void setText(String newText)
  {
    text = new String(newText);
    while (this.size() > 0) {
      this.delete(0);
    }
    this.append(text);
  }

}
