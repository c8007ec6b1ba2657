/*
 * Pumps bytes one way between two sockets; two of these with from and to swapped make a two-way
 * relay.
 */
import java.io.IOException;
import java.net.Socket;

// 把一个连接收到的字节转发到另一个连接，直到流结束或出错，然后关闭两个连接
public class ReadWriteRunnable implements Runnable {
    private final Socket from;
    private final Socket to;

    public ReadWriteRunnable(Socket from, Socket to) {
        this.from = from;
        this.to = to;
    }

    public void run() {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        } finally {
            try {
                // Closing both also ends a reverse copier blocked on either socket.
                from.close();
                to.close();
            } catch (IOException e) {
            }
        }
    }
}
