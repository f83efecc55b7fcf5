package ext.media.gif;

public final class ServerInfo {
    public static String hostName = "";
    public static String uploadKey = "";
}
