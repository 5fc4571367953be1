import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The server side for the tests (stubs/server/server, started once if it is not up) and the other
 * party: an account that talks XML to the Jabber server over a plain socket.
 */
public class Jabber {

    static final String GATE = "http://127.0.0.1:5280/";
    /**
     * The counter keeps names apart within one millisecond; the time keeps them apart across runs.
     */
    private static int users = 0;

    private final Socket socket;
    private final StringBuffer received = new StringBuffer();
    final String jid;

    static void serverUp() throws Exception {
        try {
            // If port 5280 answers, the server is taken to be up; otherwise it is started.
            new Socket("127.0.0.1", 5280).close();
        } catch (Exception e) {
            run("start");
        }
    }

    /** How many presences of this type to this jid the Jabber server has received (its debug log). */
    static int serverGot(String type, String to) throws Exception {
        String dir = System.getenv("COLIBRY_SERVER_DIR");
        String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                dir == null ? "/tmp/colibry-server" : dir, "debug.log")), StandardCharsets.UTF_8);
        int n = 0;
        for (String line : log.split("\n")) {
            // Only client-to-server presences are counted, line by line, so a stanza spread over
            // several lines is not counted.
            if (line.contains("Received[c2s]: <presence") && line.contains("type='" + type + "'")
                    && line.contains("to='" + to + "'")) {
                n++;
            }
        }
        return n;
    }

    /** Registers a new account on host and returns its user name. */
    static String newUser(String host, String password) throws Exception {
        serverUp();
        // A user name is "u", then the current milliseconds in base 36, then the counter.
        String user = "u" + Long.toString(System.currentTimeMillis(), 36) + (users++);
        run("adduser", user, host, password);
        return user;
    }

    private static void run(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "stubs/server/server";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit fails the caller, naming the subcommand.
        if (p.waitFor() != 0) {
            throw new AssertionError("stubs/server/server " + args[0] + " failed");
        }
    }

    /** Logs in as user@host with legacy auth and gets the roster, without sending presence. */
    Jabber(String user, String host, String password) throws Exception {
        jid = user + "@" + host;
        socket = new Socket("127.0.0.1", 5222);
        // Everything the server sends is appended to received, which waitFor searches. The thread
        // is a daemon so it does not hold the JVM open, and it ends quietly when the socket
        // closes.
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buf)) != -1; ) {
                    received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='" + host + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        // Authentication is sent only once the stream features have arrived.
        waitFor("<stream:features");
        send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + password + "</password><resource>test</resource></query></iq>");
        waitFor("id='auth'");
        // a resource that asked for the roster gets its pushes
        send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
        waitFor("id='roster'");
    }

    void send(String xml) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits until the server has sent text containing all the fragments, and returns all it sent. */
    String waitFor(String... fragments) throws Exception {
        try {
            Phone.waitFor(() -> {
                for (String f : fragments) {
                    // received is a StringBuffer because the reader thread writes it while this
                    // reads it.
                    if (received.indexOf(f) < 0) {
                        return false;
                    }
                }
                return true;
            });
        } catch (AssertionError e) {
            // On a timeout the error shows everything this account received.
            throw new AssertionError(jid + " got: " + received);
        }
        // This searches all text received since connecting, so a fragment seen earlier matches
        // again at once.
        return received.toString();
    }

    /** Makes a and b subscribed to each other (subscription "both" on either side). */
    static void befriend(Jabber a, Jabber b) throws Exception {
        // requests reach only an available resource; both go unavailable again at the end
        a.send("<presence/>");
        b.send("<presence/>");
        a.send("<presence to='" + b.jid + "' type='subscribe'/>");
        b.waitFor("type='subscribe'");
        // b accepts and asks back in a single write.
        b.send("<presence to='" + a.jid + "' type='subscribed'/><presence to='" + a.jid + "' type='subscribe'/>");
        a.waitFor("type='subscribe'");
        a.send("<presence to='" + b.jid + "' type='subscribed'/>");
        // Both sides wait until the roster push shows the subscription as both.
        a.waitFor("subscription='both'");
        b.waitFor("subscription='both'");
        a.send("<presence type='unavailable'/>");
        b.send("<presence type='unavailable'/>");
    }

    void close() throws Exception {
        send("</stream:stream>");
        socket.close();
    }
}
