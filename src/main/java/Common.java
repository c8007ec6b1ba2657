/**
 * Holds process-wide static state: tunnel settings copied in by Main.login, the token, the
 * first-login flag that TcpTunnel sets, and the API base URL, which the server_ip system property
 * can override.
 */
public class Common {
    public static int user_id;
    public static int tunnel_id;
    public static int client_port;
    public static String client_host;
    public static String server_host;
    public static int server_port;
    public static String domain;
    public static int type;
    public static int auto_conn;
    public static String name;
    public static Integer role;
    public static String token;

    public static int is_first = 0;
    public static String server_ip = System.getProperty("server_ip", "http://nw.tunnelhost.example:8080/");
}
