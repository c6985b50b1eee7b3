// Stand-in for the app's API, which is not in this repository: only the two endpoints that
// FocusHeartbeatService calls, on the JDK's HTTP server, bound to 127.0.0.1.
//   java stubs/ApiStub.java PORT SESSION[:TOKEN]...
// The sessions named are running. PUT {base}/sessions/{id}/heartbeat answers 200 for a running
// session, 410 for one paused by a missed check-in, 404 for an unknown one; POST
// {base}/sessions/{id}/missed-checkin pauses a running session and answers 200. Where a session has
// a token, a request without "Authorization: Bearer TOKEN" answers 401.
package com.evratra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {
    private static final Pattern PATH = Pattern.compile(".*/sessions/([^/]+)/(heartbeat|missed-checkin)");
    private static final Pattern GRACE = Pattern.compile("\"graceMs\"\\s*:\\s*(\\d+)");

    /** Running and paused sessions, each with its token ("" for none). */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Set<String> paused = ConcurrentHashMap.newKeySet();
    /** One line per request: method, path, answer (and graceMs for a check-in). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public ApiStub(int port, String... sessions) throws IOException {
        for (String s : sessions) {
            String[] idToken = s.split(":", 2);
            this.sessions.put(idToken[0], idToken.length > 1 ? idToken[1] : "");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        Matcher m = PATH.matcher(path);
        String line = ex.getRequestMethod() + " " + path;
        int code;
        if (!m.matches()) {
            code = 404;
        } else {
            String id = m.group(1);
            boolean checkin = m.group(2).equals("missed-checkin");
            String token = sessions.get(id);
            if (!ex.getRequestMethod().equals(checkin ? "POST" : "PUT")) {
                code = 405;
            } else if (token == null) {
                code = 404;
            } else if (!token.isEmpty() && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (paused.contains(id)) {
                code = 410;
            } else {
                if (checkin) paused.add(id);
                code = 200;
            }
            if (checkin) {
                Matcher g = GRACE.matcher(body);
                line += " graceMs=" + (g.find() ? g.group(1) : "?");
            }
        }
        requests.add(line + " -> " + code);
        System.out.println("api: " + line + " -> " + code);
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("api stub on http://127.0.0.1:" + stub.port() + " sessions " + stub.sessions.keySet());
    }
}
