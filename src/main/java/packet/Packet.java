/*
 * Frames a JSON head and a byte body for a socket, and parses the same framing back from a stream.
 * The stream constructor reads the head and then the body, each through readPart. Send writes the
 * same layout.
 */
package packet;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
        byte[] headBytes = readPart(dataInputStream);
        head = JSONObject.parseObject(new String(headBytes, StandardCharsets.UTF_8));
        body = readPart(dataInputStream);
    }

    // 读取一段：长度为负时抛出异常；内存随实际收到的字节增长，而不是按声明的长度一次分配
    private static byte[] readPart(DataInputStream in) throws IOException {
        // readInt takes the next four bytes big-endian and throws EOFException if the stream ends
        // first.
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("数据包长度异常：" + length);
        }
        // readNBytes returns fewer bytes than asked only when the stream ends early, and that case
        // becomes an EOFException here.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException();
        }
        return bytes;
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
            // Example: head {} with an empty body gives 10 bytes: 00 00 00 02, the two head bytes,
            // then 00 00 00 00.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(headBytes.length);
            out.write(headBytes);
            out.writeInt(body.length);
            out.write(body);
            // Building the frame in memory first lets one write call carry it whole.
            socket.getOutputStream().write(bytes.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
