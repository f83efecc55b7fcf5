package Main;

/**
 * Gallery login, kept for the next upload.
 */
public final class Account {
    public static String login = "";
    public static String password = "";
}
