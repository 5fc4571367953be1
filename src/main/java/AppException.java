/**
 * Checked exception that adds no state or behaviour of its own to Exception.
 */
public class AppException extends Exception {
}
