/**
 * Callback interface with one method each for a stanza, a disconnect and the stream's opening.
 */
public interface ConnectionListener {
    void handlePacket(Packet stanza);
    void onDisconnected(Exception e);
    void login();
}
