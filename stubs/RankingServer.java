/*
 * Stand-in for the game's online ranking server (not the real server): a small HTTP server on
 * localhost that keeps players and their best scores in memory. JDK only; start it with
 * `java stubs/RankingServer.java <port>`. It speaks the protocol of unnamed.ReportClient: the
 * request is UTF name, UTF code, boolean existing, int score, byte place, byte track; the answer
 * is true, a row count and rows (int rank, byte 1 for the asking player, UTF name, int score),
 * or false and a UTF message.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    private static final Map<String, String> codes = new LinkedHashMap<>();
    private static final Map<String, Integer> best = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            answer(in.readUTF(), in.readUTF(), in.readBoolean(), in.readInt(), out);
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("ranking stand-in listening on port " + args[0]);
    }

    private static synchronized void answer(String name, String code, boolean existing, int score, DataOutputStream out) throws java.io.IOException {
        if (!existing && codes.containsKey(name)) {
            out.writeBoolean(false);
            out.writeUTF("THE NAME " + name + " IS TAKEN.");
            return;
        }
        if (existing && !code.equals(codes.get(name))) {
            out.writeBoolean(false);
            out.writeUTF("WRONG NAME OR CODE.");
            return;
        }
        if (!existing) {
            codes.put(name, code);
            best.put(name, 0);
        }
        if (score > best.get(name)) {
            best.put(name, score);
        }
        List<String> order = new ArrayList<>(best.keySet());
        order.sort((a, b) -> best.get(b) - best.get(a));
        int own = order.indexOf(name);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < order.size() && i < 5; i++) {
            rows.add(i);
        }
        if (own >= 5) {
            rows.add(own);
        }
        out.writeBoolean(true);
        out.writeByte(rows.size());
        for (int i : rows) {
            out.writeInt(i + 1);
            out.writeByte(i == own ? 1 : 0);
            out.writeUTF(order.get(i));
            out.writeInt(best.get(order.get(i)));
        }
    }
}
