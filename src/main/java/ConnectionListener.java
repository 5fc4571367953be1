/**
 * Callback interface with one method each for a stanza, completion and an error.
 */
public interface ConnectionListener {
    void onStanza(Packet stanza);
    void onComplete();
    void onError(Exception e);
}
