/*
 * Performs a plain GET through URL.openStream and returns the whole response body decoded as
 * UTF-8.
 */
package utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Http {
    // GET 请求，返回响应体文本（UTF-8），失败时抛出异常
    public static String sendGetRequest(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
