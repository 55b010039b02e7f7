/*
 * Stand-in for the session server, which can't be had here. It serves the two calls the app makes
 * under session_url, on the JDK's HTTP server:
 *   POST <path>/<sensor name>: a gzip body with a delimited SessionInfo, a delimited
 *     TraitsContainer and delimited Measurements up to the end; kept per session id and sensor,
 *     chunks appended. 200, or 400 when the body doesn't parse.
 *   DELETE <path>/<id>: drops the session; 200, or 404 when it holds none.
 * The tests and the README's start command start it on the port of session_url.
 */
package sessionserver;

import com.obberel.sensorfusioninference.datamodel.TrackingData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SessionServer {
    /** What the server holds of one session. */
    public static class Session {
        public volatile TrackingData.TraitsContainer traits;
        public final Map<String, List<TrackingData.Measurement>> measurements = new ConcurrentHashMap<>();
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts serving on localhost at the port and path of sessionUrl. */
    public SessionServer(String sessionUrl) throws IOException {
        URI uri = URI.create(sessionUrl);
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int status;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = receive(exchange, name);
        } else if ("DELETE".equals(exchange.getRequestMethod())) {
            status = sessions.remove(name) != null ? 200 : 404;
        } else {
            status = 405;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int receive(HttpExchange exchange, String sensor) throws IOException {
        try (InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            TrackingData.SessionInfo info = TrackingData.SessionInfo.parseDelimitedFrom(body);
            TrackingData.TraitsContainer traits = TrackingData.TraitsContainer.parseDelimitedFrom(body);
            if (info == null || traits == null) {
                return 400;
            }
            List<TrackingData.Measurement> received = new CopyOnWriteArrayList<>();
            TrackingData.Measurement measurement;
            while ((measurement = TrackingData.Measurement.parseDelimitedFrom(body)) != null) {
                received.add(measurement);
            }
            Session session = sessions.computeIfAbsent(info.getId(), id -> new Session());
            session.traits = traits;
            session.measurements.computeIfAbsent(sensor, s -> new CopyOnWriteArrayList<>()).addAll(received);
            return 200;
        } catch (IOException e) {
            // an InvalidProtocolBufferException, a broken gzip stream or a cut-off body
            return 400;
        }
    }
}
