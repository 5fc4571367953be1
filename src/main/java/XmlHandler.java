import java.util.Hashtable;

/**
 * Callback interface for element events with attributes, element text and element ends.
 */
public interface XmlHandler {
	public void startElement(String name, Hashtable attributes);

	public void addText(String text);

	public void endElement(String name);
}
