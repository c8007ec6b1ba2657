// 隧道服务的替身（stand-in），不是真正的服务：在本机 127.0.0.1 上扮演 HTTP 令牌接口和 8888 端口的隧道服务器，
// 供运行和测试客户端之用。真正服务按域名路由 type 0 隧道，这里不重建。
// 启动：java -cp target/tunnel-client.jar stubs/TunnelServer.java stubs/tunnels.json [HTTP 端口，默认 8080]
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import packet.Packet;

public class TunnelServer {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Map<Integer, Socket> controls = new ConcurrentHashMap<>(); // 隧道 id -> 控制连接
    static final Map<String, Socket> waiting = new ConcurrentHashMap<>(); // uid -> 等待接入的公网连接
    static final Set<Integer> listening = ConcurrentHashMap.newKeySet(); // 已在监听的公网端口
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        http.createContext("/port/get/token", exchange -> {
            JSONObject tunnel = find(String.valueOf(exchange.getRequestURI().getQuery()).replace("portToken=", ""));
            JSONObject answer = new JSONObject();
            answer.put("code", tunnel == null ? 1 : 0);
            answer.put("data", tunnel == null ? "隧道令牌不存在，请检查后重试。" : tunnel);
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        ServerSocket server = new ServerSocket(8888, 50, LOOPBACK);
        System.out.println("隧道服务替身已启动");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    // 每次都重新读取数据文件，运行中修改即可生效
    static JSONObject find(String token) throws IOException {
        for (Object tunnel : JSONArray.parseArray(Files.readString(data))) {
            if (((JSONObject) tunnel).getString("port_token").equals(token)) {
                return (JSONObject) tunnel;
            }
        }
        return null;
    }

    static synchronized void send(Socket socket, Map<String, Object> head) {
        new Packet(new JSONObject(head), new byte[0]).Send(socket);
    }

    static void serve(Socket socket) {
        Integer id = null;
        try {
            JSONObject head = new Packet(socket.getInputStream()).getHeadObject();
            if (MsgPro.MSG_HEAD_CONN.equals(head.getString("type"))) { // 客户端接回的数据连接，与等待中的公网连接双向对接
                Socket visitor = waiting.remove(head.getString("uid"));
                new Thread(new ReadWriteRunnable(visitor, socket)).start();
                new Thread(new ReadWriteRunnable(socket, visitor)).start();
                return;
            }
            JSONObject tunnel = find(head.getString("token"));
            if (tunnel == null || tunnel.getInteger("state") == -1) {
                send(socket, Map.of("type", MsgPro.MSG_HEAD_LOGIN, "msg", MsgPro.MSG_HEAD_LOGIN_FAIL,
                        "info", tunnel == null ? "隧道不存在" : "隧道未生效或已到期"));
                socket.close();
                return;
            }
            id = tunnel.getInteger("id");
            send(socket, Map.of("type", MsgPro.MSG_HEAD_LOGIN, "msg", MsgPro.MSG_HEAD_LOGIN_OK));
            Socket older = controls.put(id, socket);
            if (older != null && !older.isClosed()) {
                send(older, Map.of("type", MsgPro.MSG, "msg", MsgPro.MSG_STOP));
            }
            listen(tunnel.getInteger("server_port"), id);
            while (true) {
                if (MsgPro.MSG_HEART.equals(new Packet(socket.getInputStream()).getHeadObject().getString("type"))) {
                    send(socket, Map.of("type", MsgPro.MSG_HEART));
                }
            }
        } catch (Exception e) {
            if (id != null) {
                controls.remove(id, socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // 在隧道的公网端口上监听，每个连接取一个 uid，经控制连接发 CONN 给客户端
    static void listen(int port, int id) {
        if (!listening.add(port)) {
            return;
        }
        new Thread(() -> {
            try (ServerSocket server = new ServerSocket(port, 50, LOOPBACK)) {
                while (true) {
                    Socket visitor = server.accept();
                    String uid = UUID.randomUUID().toString();
                    waiting.put(uid, visitor);
                    send(controls.get(id), Map.of("type", MsgPro.MSG_HEAD_CONN, "uid", uid));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
