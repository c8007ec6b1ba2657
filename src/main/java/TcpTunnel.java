/*
 * Keeps a control connection to Common.server_host on port 8888 and logs in over it. A listener
 * task reads packets from that connection and dispatches them by head type: a LOGIN reply, CONN
 * requests that bridge a local service to a new server connection, HEART replies and a STOP
 * message. A separate heartbeat task pings every few seconds and reconnects through startTunnel
 * when the server stops answering. Both tasks run on the shared pool and share server_socket,
 * inputStream, listenFlag and time.
 */
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import packet.Packet;

public class TcpTunnel extends Thread {
    private Socket server_socket = null; // 到服务器的控制连接
    private InputStream inputStream;
    /**
     * listenFlag ends the listener loop. heatFlag ends the heartbeat loop and is cleared only by
     * the one-hour countdown.
     */
    private boolean listenFlag = true, heatFlag = true;
    ExecutorService cachedThreadPool;
    /**
     * Records the last sign of life from the server, either a LOGIN OK or a HEART. The heartbeat
     * task reconnects once this is more than 8000 ms old.
     */
    private Long time = System.currentTimeMillis();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ThreadPoolExecutor tpe;

    public TcpTunnel(ExecutorService executorService) {
        cachedThreadPool = executorService;
        // Executors.newCachedThreadPool returns a ThreadPoolExecutor, which the login report uses
        // for its queue and active-thread counts.
        tpe = (ThreadPoolExecutor) cachedThreadPool;
        startTunnel();
        cachedThreadPool.execute(heart());
    }

    public TcpTunnel(Integer id, String host, Integer client_port, String server_ip,
                     ExecutorService executorService, JSONObject jsonObject) {

        startTunnel();
    }
    public void startTunnel() {
        // Closes any earlier connection and clears listenFlag so that an older listener loop
        // stops.
        stopTunnel();
        sout("隧道连接中");
        try {
            // The port is fixed at 8888. Common.server_port only appears in the mapping printed by
            // sout.
            server_socket = new Socket(Common.server_host, 8888);// 建立到服务器的通道
            inputStream = server_socket.getInputStream();
        } catch (Exception e) {
            sout("异常断开，本机网络环境存在波动，系统自动重连中。");
            // Nothing retries here; the heartbeat task's timeout calls startTunnel again.
            stopTunnel();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid", Common.user_id);
        jsonObject.put("token", Common.token);
        jsonObject.put("id", Common.tunnel_id);
        jsonObject.put("version", "3");
        jsonObject.put("type", MsgPro.MSG_HEAD_LOGIN);
        // Only reconnections after the first accepted login send ChangeToken as "false".
        if (Common.is_first != 0)
            jsonObject.put("ChangeToken", "false");
        // Must be set again after stopTunnel cleared it, or the new listener would exit at once.
        listenFlag = true;

        cachedThreadPool.execute(clientListen());
        Packet p = new Packet(jsonObject, "login".getBytes());
        p.Send(server_socket);
    }

    public void stopTunnel() {
        listenFlag = false;
        try {
            if (server_socket != null) {
                // Closing the stream and socket interrupts any read blocked in the old listener.
                inputStream.close();
                server_socket.close(); // 关闭通道
                // Setting this to null makes a repeated stopTunnel call skip the close.
                server_socket = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Counts down from 60, printing the minutes left once a minute. At zero it stops the
     * heartbeat, waits 5 s, closes the tunnel, waits 1 s and exits.
     */
    public Runnable stop_one_hours() {
        Runnable runnable = new Runnable() {
            public void run() {
                int time = 60;
                while (true) {
                    try {
                        System.out.println("您使用的为免费版，将在 " + time + " 分钟后自动断开连接。");
                        System.out.println("Free Version，Stop in " + time + " minute");
                        Thread.sleep(60000);
                        time -= 1;
                        if (time == 0) {
                            System.out.println("免费版本一小时自动断开连接，目前连接已断开，请您手动重启软件。感谢您的使用，若有更高需求，可考虑收费版本，断线极速重连、商用级别超强稳定、高速带宽、SSL、服务器集群部署，最低仅需36元/年！");
                            System.out.println("Free Version，Stopped！");
                            heatFlag = false;
                            Thread.sleep(5000);
                            stopTunnel();
                            Thread.sleep(1000);
                            System.exit(0);
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        return runnable;
    }

    public void sout(String info) {
        System.out.println();
        System.out.println("[隧道id：" + Common.tunnel_id + "]：" + Common.name + "---------------------------");
        if (Common.type == 0) {
            System.out.println("映射关系：" + Common.domain + ".tunnelhost.example  ->  " + Common.client_host + ":" + Common.client_port);
        } else {
            System.out.println("映射关系：" + Common.domain + ".tunnelhost.example:" + Common.server_port + "  ->  " + Common.client_host + ":" + Common.client_port);
        }

        System.out.println("[" + df.format(new Date()) + "]：" + info);
        System.out.println();
    }


    /**
     * Each pass sleeps 3 s, sends a HEART, checks the timeout and sleeps 3 s more. If the last
     * reply came at t=0, the checks fall near 6 s (no action) and 12 s (12000 > 8000, so it
     * reconnects).
     */
    public Runnable heart() {
        return new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Starts the timeout clock only after the first 3 s wait.
                time = System.currentTimeMillis();
                while (heatFlag) {
                    try {
                        Thread.sleep(3000);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", MsgPro.MSG_HEART);
                        Packet packet = new Packet(jsonObject, "heart".getBytes());
                        // A send failure is only reported; the 8 s timeout decides when to
                        // reconnect.
                        if (!packet.Send(server_socket)) {
                            sout("数据包发送失败，断线重连中");
                        }
                        if (System.currentTimeMillis() - time > 8000) {
                            sout("心跳异常，重连中");
                            // time stays stale until a LOGIN OK arrives, so a failed reconnect is
                            // retried on the next pass.
                            startTunnel();
                        }
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Reads packets until the flag is cleared or the socket closes. Any exception ends the loop
     * silently, and the heartbeat timeout then reconnects.
     */
    public Runnable clientListen() {
        return new Runnable() {
            public void run() {
                try {
                    while (listenFlag && !server_socket.isClosed()) {
                        Packet packet = new Packet(inputStream);
                        // 根据信息的头信息类型来操作

                        if (packet.getHeadObject().getString("type").equals(MsgPro.MSG_HEAD_LOGIN)) {
                            // Any reply other than LOGINOK prints the server's info and exits the
                            // process.
                            if (!packet.getHeadObject().getString("msg").equals(MsgPro.MSG_HEAD_LOGIN_OK)) {
                                sout("Login Fail");
                                System.out.println(packet.getHeadObject().getString("info"));
                                stopTunnel();
                                System.exit(0);
                                return;
                            }
                            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                            MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
                            long totalMemorySize = memoryUsage.getInit();
                            long maxMemorySize = memoryUsage.getMax();
                            long usedMemorySize = memoryUsage.getUsed();
                            int queueSize = tpe.getQueue().size();
                            System.out.println("当前排队线程数：" + queueSize);
                            int activeCount = tpe.getActiveCount();
                            System.out.println("当前活动线程数：" + activeCount);
                            // Byte counts are divided by 1024 twice, so 268435456 becomes 256M.
                            System.out.println("堆内存使用情况：" + totalMemorySize / 1024 / 1024 + "M");
                            System.out.println("初始的总内存：" + (totalMemorySize - usedMemorySize) / 1024 / 1024 + "M");
                            System.out.println("最大可用内存：" + maxMemorySize / 1024 / 1024 + "M");
                            System.out.println("已使用的内存：" + usedMemorySize / 1024 / 1024 + "M");

                            sout("启动成功！");
                            System.out.println("Start Success！");
                            // Runs only on the first accepted login: it enables Main's refresh and
                            // ChangeToken, and starts the countdown once when auto_conn is -1.
                            if (Common.is_first == 0) {
                                Common.is_first = 1;
                                if (Common.auto_conn == -1) {
                                    cachedThreadPool.execute(stop_one_hours());
                                }
                            }
                            // Resets the clock so the heartbeat task does not treat the login gap
                            // as a timeout.
                            time = System.currentTimeMillis();
                        }

                        if (packet.getHeadObject().getString("type").equals(MsgPro.MSG_HEAD_CONN)) {
                            Socket cs = null, ss = null;
                            try {
                                cs = new Socket();
                                // The local service gets 2000 ms to accept. On failure, the packet
                                // is skipped and the listener carries on.
                                cs.connect(new InetSocketAddress(Common.client_host, Common.client_port), 2000);
                            } catch (Exception e) {
                                sout("本地目标连接失败，请您检查本地服务是否开启：[" + Common.client_host + ":" + Common.client_port + "]");
                                continue;
                            }
                            //握手
                            ss = new Socket(Common.server_host, 8888);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("type", MsgPro.MSG_HEAD_CONN);
                            // Echoes the server's uid so the server can pair this new connection
                            // with the waiting request.
                            jsonObject.put("uid", packet.getHeadObject().getString("uid"));
                            Packet packet1 = new Packet(jsonObject, "null".getBytes());
                            packet1.Send(ss);
                            // One task per direction copies data between the local socket and the
                            // server socket.
                            cachedThreadPool.execute(new ReadWriteRunnable(cs, ss));
                            cachedThreadPool.execute(new ReadWriteRunnable(ss, cs));
                        }
                        if (packet.getHeadObject().getString("type").equals(MsgPro.MSG_HEART)) {
                            time = System.currentTimeMillis();
                        }
                        // Another login of the same tunnel elsewhere makes the server send STOP,
                        // and this process exits.
                        if (packet.getHeadObject().getString("type").equals(MsgPro.MSG) && packet.getHeadObject().getString("msg").equals(MsgPro.MSG_STOP)) {
                            System.out.println("该隧道已在其他设备上登录，本机已被挤掉退出。");
                            System.exit(0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
    }
}
