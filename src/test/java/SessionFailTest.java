/*
 * Runs the MIDlet against a throwaway local HTTP server in place of the gateway. The server
 * answers 503 first, then "[abc:0]". The test expects the client to retry after the failure, then
 * stop on the session id ending in ":0" with an alert and an error title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class SessionFailTest {

    @Test
    public void failedFirstRequestIsRetriedAndSessionIdEndingInColonZeroEndsTheConnection() throws Exception {
        // a gateway that is busy at first, then refuses every session
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array, because the handler lambda must change the count.
        int[] requests = { 0 };
        gate.createContext("/", ex -> {
            if (requests[0]++ == 0) {
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            byte[] body = "[abc:0]".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gate.start();
        try {
            Phone.start();
            Phone.login("me", "pw", "localhost", "http://127.0.0.1:" + gate.getAddress().getPort() + "/");
            assertEquals("Connection failed!\nPolling: abc:0\nRestart please.", Phone.alertText("Error"));
            Phone.waitFor(() -> !Colibry.connection.isRunning());
            assertTrue(Colibry.roster.getTitle().endsWith("Error Con"));
        } finally {
            // Stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            gate.stop(0);
        }
    }
}
