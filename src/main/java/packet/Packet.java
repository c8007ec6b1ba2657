package packet;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// 数据包：4 字节头长度（大端）、头的 JSON 文本（UTF-8）、4 字节体长度、体
public class Packet {
    private final JSONObject head;
    private final byte[] body;

    public Packet(JSONObject head, byte[] body) {
        this.head = head;
        this.body = body;
    }

    // 阻塞读取一个完整的数据包，流结束时抛出异常
    public Packet(InputStream in) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(in);
        byte[] headBytes = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(headBytes);
        head = JSONObject.parseObject(new String(headBytes, StandardCharsets.UTF_8));
        body = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(body);
    }

    public JSONObject getHeadObject() {
        return head;
    }

    // 一次写出整个数据包；连接为空、已关闭或写入失败时返回 false
    public boolean Send(Socket socket) {
        if (socket == null || socket.isClosed()) {
            return false;
        }
        try {
            byte[] headBytes = head.toJSONString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(headBytes.length);
            out.write(headBytes);
            out.writeInt(body.length);
            out.write(body);
            socket.getOutputStream().write(bytes.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
