/**
 * Callback that accepts or rejects one character given as an int.
 */
public interface CharFilter {
	public boolean accept(int ch);
}
