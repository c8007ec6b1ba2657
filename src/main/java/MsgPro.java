/*
 * Names the type strings carried in a packet's JSON head, which TcpTunnel uses to send packets and
 * to dispatch the ones it receives. ProMessage only logs the uid of forwarding packets.
 */
import java.net.Socket;

import packet.Packet;

public class MsgPro {
    public static final String MSG_HEAD_LOGIN = "LOGIN";//登录头
    public static final String MSG_HEAD_LOGIN_OK = "LOGINOK";
    public static final String MSG_HEAD_LOGIN_FAIL = "LOGINFAIL";
    public static final String MSG_HEAD_FORWARDING = "FORWARDING";//转发头
    public static final String MSG_HEAD_CONN = "CONN";//建立连接头
    public static final String MSG_HEART = "HEART"; //心跳消息
    public static final String MSG = "MSG";//普通消息
    public static final String MSG_STOP = "STOP";//停止服务

    /**
     * Ignores client, and ignores every type except FORWARDING.
     */
    public static void ProMessage(Packet packet, Socket client) {
        if (packet.getHeadObject().getString("type").equals(MSG_HEAD_FORWARDING)) {
            System.out.println("消息转发:" + packet.getHeadObject().getString("uid"));
        }
    }

}
