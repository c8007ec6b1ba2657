/*
 * Starts the client: it prints a banner, then reads the tunnel token from the first argument or
 * from standard input. It fetches the tunnel configuration over HTTP and copies it into Common. On
 * the first good fetch it builds a TcpTunnel, which connects and starts its background tasks on
 * the shared cached pool. main then polls every 30 seconds and fetches the configuration again,
 * but only after TcpTunnel has set Common.is_first on its first successful login.
 */
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utility.Http;

public class Main {

    static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    static TcpTunnel tcpTunnel;
    static JSONObject jsonObject = null;

    public static void printBanner() {
        // Draws text into a 50x50 transparent image, then prints it as console art with one
        // character per pixel.
        BufferedImage image = new BufferedImage(50, // 设置图片宽度
                50, // 设置图片高度
                BufferedImage.TYPE_INT_ARGB); // 设置图片类型
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("华文彩云", Font.BOLD, 15)); // 设置画笔字体
        g.setColor(new Color(0XFEAB0899)); // 设置画笔颜色
        g.drawString("网云穿", 2, image.getHeight() - 20); // 画出text
        // Packed ARGB pixels in row-major order; a value of 0 means the pixel is still fully
        // transparent, so drawString never touched it.
        int p[] = image.getRGB(0, 0, image.getWidth(), image.getHeight(),
                new int[image.getWidth() * image.getHeight()], 0, image.getWidth());
        char cs[] = {'稳', '快', '好'};
        // Only the first 32 rows (50 - 18) are printed, and each row ends with a newline.
        for (int i = 0; i < image.getHeight() - 18; i++) {
            for (int j = 0; j < image.getWidth(); j++) {
                // For example, row 2, column 3 gives off = 2 * 50 + 3 = 103.
                int off = i * image.getWidth() + j;
                if (p[off] != 0) {
                    System.out.print(cs[new Random().nextInt(cs.length - 1)]);
                } else
                    System.out.print("　");
                // 判断是否到达行尾
                if (j == image.getWidth() - 1) {
                    System.out.println();
                }
            }
        }
        String a = "";
        // Builds a separator of 50 "--" pairs, which is 100 dashes.
        for (int i = 0; i < 50; i++) {
            a += "--";
        }
        System.out.println(a);
        System.out.println("                        tunnelhost.example  【网云穿】 致力于最便捷的内网穿透");
        System.out.println(a);
        System.out.println("                           限时推出免续费版本，一次购买，一直使用");
        System.out.println(a);
        System.out.println("                      bbs.tunnelhost.example  内网穿透技术论坛，大量教程每天更新");
        System.out.println(a);
        System.out.println("                       当前软件版本：1.1.0,更新时间：2019/12/19 11:48");
        System.out.println(a);
    }

    public static void main(String[] args) {

        // Pushes earlier console output off screen before the banner.
        for (int i = 0; i < 100; i++) {
            System.out.println();
        }
        printBanner();
        System.out.println();
        Scanner sc = new Scanner(System.in);
        if (args.length == 0) {
            System.out.print("请输入您的隧道令牌：");
            Common.token = sc.next();
        } else {
            Common.token = args[0];
        }

        login();
        // tcpTunnel is only assigned in login, so if the first fetch throws, login returns early,
        // the loop never runs and main returns.
        while (tcpTunnel != null) { // 每 30 秒刷新一次隧道配置
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Refreshes wait until the first LOGIN reply has been accepted.
            if (Common.is_first != 0)
                login();
        }
    }

    public static void login() {
        String info = "";
        try {
            info = Http.sendGetRequest(Common.server_ip + "/port/get/token?portToken=" + Common.token);
        } catch (Exception e) {
            return;
        }
        // The reply wraps its payload: a code of 0 means success, and in that case data holds a
        // second JSON string that is parsed in turn.
        JSONObject object = JSONObject.parseObject(info);
        if (object.getInteger("code") == 0) {
            object = JSONObject.parseObject(object.getString("data"));
            if (object.getInteger("state") == -1) {
                System.out.println("您的隧道未生效或已到期，请进入web控制台(i.tunnelhost.example)处理。");
                System.exit(0);
            }
            Common.role = object.getInteger("role");
            Common.user_id = object.getInteger("user_id");
            Common.tunnel_id = object.getInteger("id");
            Common.client_port = object.getInteger("client_port");
            Common.client_host = object.getString("client_host");
            Common.server_host = object.getString("server_ip");
            Common.server_port = object.getInteger("server_port");
            Common.domain = object.getString("domain");
            Common.type = object.getInteger("type");
            Common.auto_conn = object.getInteger("auto_conn");
            Common.name = object.getString("name");
            // The token is replaced by the server's port_token, so later fetches and logins use
            // it.
            Common.token = object.getString("port_token");
            // The first success builds the tunnel, and the constructor connects at once. Later
            // refreshes only update Common, which the next reconnect reads.
            if (Common.is_first == 0) {
                tcpTunnel = new TcpTunnel(cachedThreadPool);
            } else {
                // On the first refresh the snapshot is still null, so no notice is printed. After
                // that, a notice appears only when the data changes.
                if (jsonObject != null && !jsonObject.toJSONString().equals(object.toJSONString())) {
                    tcpTunnel.sout("已刷新");
                }
                jsonObject = object;
            }
        } else {
            System.out.println(object.getString("data"));
            System.exit(0);
        }
    }
}
