/**
 * Marks a roster view. Nothing calls through it.
 */
public interface RosterListener {
}
