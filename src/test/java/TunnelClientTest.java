/*
 * Runs the client Main and the tunnel server stub as separate JVMs and checks the client's console
 * output, which a reader thread for each child collects for await to poll. Each test starts the
 * stub on a fresh temp copy of stubs/tunnels.json and may edit that copy. tearDown kills every
 * child, closes every local service and deletes the copy.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// 各项功能的测试：客户端（Main）和隧道服务的替身都在子进程中按用户的方式运行，测试读取客户端的输出
public class TunnelClientTest {
    /**
     * Children reuse this JVM's class path, so they load the same compiled Main, Packet and
     * fastjson classes.
     */
    static final String CLASSPATH = System.getProperty("java.class.path");
    final List<Process> processes = new ArrayList<>();
    final List<ServerSocket> services = new ArrayList<>();
    Path data;
    Child server;

    class Child {
        final Process process;
        final StringBuffer out = new StringBuffer();

        Child(String... args) throws IOException {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-Dserver_ip=http://127.0.0.1:8080", "-cp", CLASSPATH));
            command.addAll(List.of(args));
            // Merging stderr into stdout lets await match error text too.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            processes.add(process);
            // Draining output on its own thread keeps the child from blocking on a full pipe.
            // StringBuffer is synchronized, so await can read it at the same time.
            new Thread(() -> {
                char[] buffer = new char[4096];
                try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        out.append(buffer, 0, n);
                    }
                } catch (IOException ignored) {
                }
            }).start();
        }

        // 等到输出中 from 之后出现 text，返回其后的位置
        int await(String text, int from, int seconds) throws InterruptedException {
            // Polls every 100 ms until the deadline. Example: if a 5-character text first appears
            // at index 2, await returns 7.
            for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
                int at = out.indexOf(text, from);
                if (at >= 0) {
                    return at + text.length();
                }
            }
            throw new AssertionError("没有等到 " + text + "，输出：\n" + out);
        }

        void ends() throws InterruptedException {
            assertTrue("进程没有结束，输出：\n" + out, process.waitFor(10, TimeUnit.SECONDS));
        }
    }

    Child client(String token) throws Exception {
        Child client = new Child("Main", token);
        client.await("启动成功！", 0, 20);
        return client;
    }

    void startServer() throws Exception {
        // Runs the stub in source-file mode against the temp data file, then waits for its ready
        // line.
        server = new Child("stubs/TunnelServer.java", data.toString());
        server.await("隧道服务替身已启动", 0, 30);
    }

    void stopServer() throws InterruptedException {
        // Waiting for exit means a following startServer begins only after the old process has
        // ended.
        server.process.destroyForcibly().waitFor();
    }

    void edit(String from, String to) throws IOException {
        // Plain text replacement on the temp file. The stub rereads the file on each token lookup,
        // so the change applies without a restart.
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    // 本地服务：每个连接读一行，回答 tag 加这一行
    void service(int port, String tag) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        services.add(serverSocket);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = serverSocket.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        socket.getOutputStream().write((tag + line + "\n").getBytes());
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    // 经公网端口访问
    String ask(int port, String text) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A 10 s read timeout turns a missing answer into an exception instead of a hang.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((text + "\n").getBytes());
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Before
    public void setUp() throws Exception {
        data = Files.createTempFile("tunnels", ".json");
        Files.writeString(data, Files.readString(Path.of("stubs/tunnels.json")));
        startServer();
    }

    @After
    public void tearDown() throws Exception {
        for (Process process : processes) {
            process.destroyForcibly().waitFor();
        }
        for (ServerSocket serverSocket : services) {
            serverSocket.close();
        }
        Files.delete(data);
    }

    @Test
    public void tokenTypedAtPrompt() throws Exception {
        Child client = new Child("Main");
        client.await("请输入您的隧道令牌：", 0, 20);
        client.process.getOutputStream().write("paid-token\n".getBytes());
        client.process.getOutputStream().flush();
        client.await("启动成功！", 0, 20);
    }

    @Test
    public void unknownOrExpiredTokenEnds() throws Exception {
        Child unknown = new Child("Main", "no-such-token");
        unknown.await("隧道令牌不存在", 0, 20);
        unknown.ends();
        Child expired = new Child("Main", "expired-token");
        expired.await("您的隧道未生效或已到期", 0, 20);
        expired.ends();
    }

    @Test
    public void forwardsPublicConnectionsToLocalService() throws Exception {
        service(27101, "local:");
        Child client = client("paid-token");
        assertEquals("local:one", ask(27001, "one"));
        assertEquals("local:two", ask(27001, "two"));
        // With the local service closed, a visitor's connection should make the client report the
        // failed local connection. The visitor socket stays open while the test waits.
        services.remove(0).close();
        try (Socket visitor = new Socket(InetAddress.getLoopbackAddress(), 27001)) {
            client.await("本地目标连接失败", 0, 20);
        }
        service(27101, "again:");
        assertEquals("again:three", ask(27001, "three"));
    }

    @Test
    public void reconnectsAfterServerRestartUntilRefused() throws Exception {
        Child client = client("paid-token");
        stopServer();
        // mark carries the position after each match, so each later await only accepts text
        // printed after the previous step.
        int mark = client.await("心跳异常，重连中", 0, 30);
        startServer();
        mark = client.await("启动成功！", mark, 30);
        stopServer();
        // Setting state to -1 makes the stub refuse this token's next login.
        edit("\"paid-token\", \"state\": 1", "\"paid-token\", \"state\": -1");
        startServer();
        mark = client.await("Login Fail", mark, 30);
        client.await("隧道未生效或已到期", mark, 10);
        client.ends();
    }

    @Test
    public void freeTunnelCountsDown() throws Exception {
        client("free-token").await("您使用的为免费版，将在 60 分钟后自动断开连接。", 0, 10);
    }

    @Test
    public void secondLoginStopsFirst() throws Exception {
        Child first = client("paid-token");
        // When the same tunnel logs in again, the stub sends a stop message on the older control
        // connection.
        client("paid-token");
        first.await("该隧道已在其他设备上登录，本机已被挤掉退出。", 0, 10);
        first.ends();
    }

    @Test
    public void settingsRefreshMovesToNewLocalPort() throws Exception {
        service(27101, "old:");
        service(27104, "new:");
        Child client = client("paid-token");
        Thread.sleep(40000); // 第一次刷新（约 30 秒时）只记录配置
        edit("\"client_port\": 27101", "\"client_port\": 27104");
        // The inner await finds the new local port line, and the outer one requires 已刷新 within 5 s
        // after it.
        client.await("已刷新", client.await("->  127.0.0.1:27104", 0, 40), 5);
        assertEquals("new:x", ask(27001, "x"));
    }
}
