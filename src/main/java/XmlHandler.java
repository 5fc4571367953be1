import java.util.Hashtable;

/**
 * Callback interface for element events with attributes, message text and status strings.
 */
public interface XmlHandler {
	public void onEvent(String name, Hashtable attributes);

	public void onMessage(String text);

	public void onStatus(String status);
}
