/*
 * Stand-in for the GUBU relay server, which cannot be had here. It serves only what the app calls:
 *   GET  /api/orbit/app-version     app-version.json from the folder it is started on, with
 *                                   otaZipUrl and apkUrl made absolute; the files are served too
 *   POST /api/orbit/telemetry-sync  stores the caller's peerPresence and push token, answers with
 *                                   assignedBlindShards (the shards posted for its
 *                                   queryRendezvousTags) or accountDeleted
 * and, for a run to drive it:
 *   POST /stub/shards/<tag>         body: one shard (JSON object), held for that rendezvous tag
 *   POST /stub/deleted/<did>        marks that DID as deleted
 *   GET  /stub/peers                the stored presence and push tokens, by DID
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=relay.RelayStub -Dexec.arguments=PORT,FOLDER
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayStub {
    private final HttpServer server;
    private final Path folder;
    private final Map<String, List<JSONObject>> shardsByTag = new ConcurrentHashMap<>();
    private final Set<String> deletedDids = ConcurrentHashMap.newKeySet();
    private final JSONObject peers = new JSONObject();

    public RelayStub(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RelayStub stub = new RelayStub(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "."));
        stub.server.start();
        System.out.println("Relay stand-in on " + stub.baseUrl() + ", serving " + stub.folder.toAbsolutePath());
    }

    public RelayStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/api/orbit/app-version")) {
                JSONObject version = new JSONObject(Files.readString(folder.resolve("app-version.json")));
                for (String key : new String[] {"otaZipUrl", "apkUrl"}) {
                    if (version.has(key)) version.put(key, baseUrl() + "/" + version.getString(key));
                }
                send(ex, 200, version.toString());
            } else if (post && path.equals("/api/orbit/telemetry-sync")) {
                send(ex, 200, telemetrySync(new JSONObject(body)).toString());
            } else if (post && path.startsWith("/stub/shards/")) {
                shardsByTag.computeIfAbsent(path.substring("/stub/shards/".length()), t -> new ArrayList<>())
                        .add(new JSONObject(body));
                send(ex, 200, "{\"ok\":true}");
            } else if (post && path.startsWith("/stub/deleted/")) {
                deletedDids.add(path.substring("/stub/deleted/".length()));
                send(ex, 200, "{\"ok\":true}");
            } else if (path.equals("/stub/peers")) {
                synchronized (peers) {
                    send(ex, 200, peers.toString());
                }
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder.normalize()) && Files.isRegularFile(file)) {
                    send(ex, 200, Files.readAllBytes(file));
                } else {
                    send(ex, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (Exception e) {
            send(ex, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private JSONObject telemetrySync(JSONObject request) throws Exception {
        JSONObject response = new JSONObject().put("ok", true);
        String did = request.optString("callerDid", "");
        if (!did.isEmpty()) {
            if (deletedDids.contains(did)) return response.put("accountDeleted", true);
            synchronized (peers) {
                JSONObject peer = peers.optJSONObject(did) != null ? peers.getJSONObject(did) : new JSONObject();
                if (request.has("peerPresence")) peer.put("peerPresence", request.getJSONObject("peerPresence"));
                if (request.has("blindWakeToken")) peer.put("blindWakeToken", request.getString("blindWakeToken"));
                peers.put(did, peer);
            }
        }
        JSONArray shards = new JSONArray();
        JSONArray tags = request.optJSONArray("queryRendezvousTags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            for (JSONObject shard : shardsByTag.getOrDefault(tags.optString(i), List.of())) {
                shards.put(shard);
            }
        }
        return response.put("assignedBlindShards", shards);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
