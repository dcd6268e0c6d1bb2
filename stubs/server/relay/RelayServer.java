/*
 * Stand-in for the app's relay server (channels, history, live WebSocket feed) and its geo
 * server (geoip/country.php), for local runs and tests. Not the real service: everything is kept
 * in memory and lost when it stops. Plain HTTP and WebSocket share one port on 127.0.0.1.
 */
package relay;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayServer extends NanoWSD {
    // Read timeout for start(). NanoWSD answers pings itself, but a socket that reads nothing
    // for this long is closed, so use 0 or more than the app's 60 s ping interval.
    public static final int SOCKET_TIMEOUT_MS = 3 * 60 * 1000;

    private static final Pattern POST_V2 = Pattern.compile("/postv2/(\\d+)/?");
    private static final Pattern POST = Pattern.compile("/post/(\\d+)/?");
    private static final Pattern HISTORY_V2 = Pattern.compile("/historyv2/(\\d+)/?");
    private static final Pattern SOCKET = Pattern.compile("/(\\d+)/?");

    /** A channel's actions, oldest first, and its open sockets. */
    private static final class Channel {
        private final List<String> history = new ArrayList<>();
        private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();

        /** Storing and sending under one lock keeps the live order equal to the history order. */
        synchronized void post(String action) {
            history.add(action);
            for (WebSocket socket : sockets) {
                try {
                    socket.send(action);
                } catch (IOException e) {
                    sockets.remove(socket);
                }
            }
        }

        synchronized void clear() {
            history.clear();
        }

        synchronized String json() {
            return "[" + String.join(",", history) + "]";
        }
    }

    /** A CIDR range: address length in bytes, prefix length, and the leading bits themselves. */
    private record Range(int length, int bits, BigInteger prefix, String country) { }

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final List<Range> countries;

    public RelayServer(int port, Path countryTable) {
        super("127.0.0.1", port);
        this.countries = loadCountries(countryTable);
    }

    private Channel channel(String id) {
        return channels.computeIfAbsent(id, k -> new Channel());
    }

    /** Number of open WebSocket clients on a channel (for tests). */
    int listenerCount(String channelId) {
        return channel(channelId).sockets.size();
    }

    /** Stops as a server that shuts down does: each open socket gets a close frame first. */
    @Override
    public void stop() {
        for (Channel channel : channels.values()) {
            for (WebSocket socket : channel.sockets) {
                try {
                    socket.close(WebSocketFrame.CloseCode.GoingAway, "server stopping", false);
                } catch (IOException e) {
                    // already gone
                }
            }
        }
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session) && !SOCKET.matcher(session.getUri()).matches()) {
            return notFound();
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        Matcher m = SOCKET.matcher(handshake.getUri());
        m.matches(); // already checked in serve()
        Channel channel = channel(m.group(1));
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                channel.sockets.add(this);
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
                channel.sockets.remove(this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) { } // clients only listen

            @Override
            protected void onPong(WebSocketFrame pong) { }

            @Override
            protected void onException(IOException exception) { } // onClose follows
        };
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        if (session.getMethod() != Method.POST) {
            return notFound();
        }
        try {
            session.parseBody(new HashMap<>());
        } catch (IOException | ResponseException e) {
            return text(Response.Status.BAD_REQUEST, "Unreadable request body");
        }
        String uri = session.getUri();
        List<String> values = session.getParameters().get("data");
        String data = values == null || values.isEmpty() ? "" : values.get(0);
        Matcher m;
        if (uri.equals("/") && data.equals("getChannel")) {
            return text(Response.Status.OK, newChannel());
        }
        if ((m = POST_V2.matcher(uri)).matches()) {
            if (!data.trim().matches("(?s)\\{.*\\}")) {
                return text(Response.Status.BAD_REQUEST, "data must be a JSON object");
            }
            channel(m.group(1)).post(data);
            return text(Response.Status.OK, "ACK");
        }
        if ((m = POST.matcher(uri)).matches() && data.equals("clearHistory")) {
            channel(m.group(1)).clear();
            return text(Response.Status.OK, "ACK");
        }
        if ((m = HISTORY_V2.matcher(uri)).matches()) {
            String json = channel(m.group(1)).json();
            return newFixedLengthResponse(Response.Status.OK, "application/json", json);
        }
        if (uri.equals("/geoip/country.php")) {
            return text(Response.Status.OK, countryOf(session.getRemoteIpAddress()));
        }
        return notFound();
    }

    /** Reserves a random 7-digit channel id that no one has used yet. */
    private String newChannel() {
        while (true) {
            String id = String.valueOf(ThreadLocalRandom.current().nextInt(1_000_000, 10_000_000));
            if (channels.putIfAbsent(id, new Channel()) == null) {
                return id;
            }
        }
    }

    /** Country of the most specific range containing the address, or "" when none does. */
    String countryOf(String ip) {
        String best = "";
        int bestBits = -1;
        try {
            byte[] address = parseAddress(ip);
            for (Range r : countries) {
                if (r.bits() > bestBits && r.length() == address.length
                        && r.prefix().equals(prefix(address, r.bits()))) {
                    best = r.country();
                    bestBits = r.bits();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        return best;
    }

    private static BigInteger prefix(byte[] address, int bits) {
        return new BigInteger(1, address).shiftRight(address.length * 8 - bits);
    }

    /** Accepts literal IPv4 or IPv6 addresses only, so no name lookup can happen. */
    private static byte[] parseAddress(String text) throws IOException {
        if (text == null || !text.matches("[0-9A-Fa-f:.]+")) {
            throw new IllegalArgumentException("not an IP address: " + text);
        }
        return InetAddress.getByName(text).getAddress();
    }

    private static List<Range> loadCountries(Path file) {
        List<Range> ranges = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.replaceFirst("#.*", "").trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                String[] cidr = parts[0].split("/", 2);
                byte[] network = parseAddress(cidr[0]);
                int bits = cidr.length == 2 ? Integer.parseInt(cidr[1]) : network.length * 8;
                if (parts.length != 2 || bits < 0 || bits > network.length * 8) {
                    throw new IllegalArgumentException(file + ": bad line: " + line);
                }
                ranges.add(new Range(network.length, bits, prefix(network, bits), parts[1]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read country table " + file, e);
        }
        return ranges;
    }

    private static Response text(Response.IStatus status, String body) {
        return newFixedLengthResponse(status, "text/plain", body);
    }

    private static Response notFound() {
        return text(Response.Status.NOT_FOUND, "Not found");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        Path table = Paths.get(args.length > 1 ? args[1] : "stubs/server/countries.tsv");
        RelayServer server = new RelayServer(port, table);
        server.start(SOCKET_TIMEOUT_MS, false);
        int p = server.getListeningPort();
        System.out.println("Relay stand-in listening on http://127.0.0.1:" + p
                + "/ and ws://127.0.0.1:" + p + "/{channel}/");
        Thread.currentThread().join(); // blocks until the process is killed
    }
}
