import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the HTTP polling gateway that the MIDlet's HttpXmppConnection posts to (its Gate
 * field), which nothing serves here: it speaks the client's three wire formats and hands the XML
 * on, one TCP connection to the Jabber server per session.
 * <p>
 * Every request is a POST. The first of a session has the body "mobile," + data (method 0),
 * "0,host," + data (method 1) or "0," + data (method 2); later ones "ID," + data. The reply carries
 * what the server sent since the last reply; for methods 0 and 1 it begins with "[ID]", for method
 * 2 the id comes in "Set-Cookie: ID=...". An unknown session gets an id ending in ":0".
 * <p>
 * Usage: java HttpPollGateway.java PORT [JABBER_PORT]; it listens on 127.0.0.1.
 */
public class HttpPollGateway {

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger counter = new AtomicInteger();
    static int jabberPort = 5222;

    static class Session {
        final String id = Long.toHexString(System.nanoTime()) + "-" + counter.incrementAndGet();
        final int method;
        final Socket socket;
        final ByteArrayOutputStream fromServer = new ByteArrayOutputStream();
        boolean ended;

        Session(int method) throws IOException {
            this.method = method;
            socket = new Socket("127.0.0.1", jabberPort);
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
        }

        void read() {
            byte[] buf = new byte[8192];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buf)) != -1; ) {
                    synchronized (this) {
                        fromServer.write(buf, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // the server or the gateway closed the connection
            }
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }

        /** What the server sent, up to its last complete tag; waits for an answer to what was posted. */
        synchronized String take(boolean posted) throws InterruptedException {
            long end = System.currentTimeMillis() + (posted ? 3000 : 0);
            while (!ended && lastTag() < 0 && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            // let the rest of a burst of stanzas arrive
            for (int size = -1; posted && !ended && size != fromServer.size(); ) {
                size = fromServer.size();
                wait(150);
            }
            String all = new String(fromServer.toByteArray(), StandardCharsets.ISO_8859_1);
            int cut = lastTag() + 1;
            String rest = all.substring(cut);
            fromServer.reset();
            if (!rest.trim().isEmpty()) {
                fromServer.write(rest.getBytes(StandardCharsets.ISO_8859_1), 0, rest.length());
            }
            return all.substring(0, cut);
        }

        private int lastTag() {
            return new String(fromServer.toByteArray(), StandardCharsets.ISO_8859_1).lastIndexOf('>');
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            jabberPort = Integer.parseInt(args[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", HttpPollGateway::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("gateway on 127.0.0.1:" + args[0] + ", Jabber server on 127.0.0.1:" + jabberPort);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int comma = body.indexOf(',');
            String head = comma < 0 ? body : body.substring(0, comma);
            String data = comma < 0 ? "" : body.substring(comma + 1);
            Session session;
            if (head.equals("mobile")) {
                session = open(0);
            } else if (head.equals("0") && data.matches("(?s)[^<\\s,]+,.*")) {
                session = open(1);
                data = data.substring(data.indexOf(',') + 1);
            } else if (head.equals("0")) {
                session = open(2);
            } else {
                session = sessions.get(head);
            }
            if (session == null) {
                reply(exchange, head + ":0", 0, "");
                return;
            }
            boolean posted = !data.trim().isEmpty();
            if (posted) {
                OutputStream out = session.socket.getOutputStream();
                out.write(data.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            String answer = session.take(posted);
            synchronized (session) {
                if (session.ended && session.fromServer.size() == 0) {
                    sessions.remove(session.id);
                    session.socket.close();
                }
            }
            reply(exchange, session.id, session.method, answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static Session open(int method) throws IOException {
        Session session = new Session(method);
        sessions.put(session.id, session);
        return session;
    }

    /** A failed session's reply carries its id both ways, so any method sees the ":0". */
    static void reply(HttpExchange exchange, String id, int method, String xml) throws IOException {
        String body = method == 2 ? xml : "[" + id + "]" + xml;
        if (id.endsWith(":0")) {
            body = "[" + id + "]";
        }
        if (method == 2 || id.endsWith(":0")) {
            exchange.getResponseHeaders().add("Set-Cookie", "ID=" + id + "; path=/");
        }
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
