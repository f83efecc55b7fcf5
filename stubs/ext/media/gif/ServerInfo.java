// Stand-in for the gallery's address and upload key that UploadForm reads: plain values. The
// address "http://gallery83.example/..." is reached only through the http.proxyHost/proxyPort
// settings pointed at the gallery stand-in (stubs/gallery/GalleryServer.java).
package ext.media.gif;

public final class ServerInfo {
    public static String hostName = "gallery";
    public static String uploadKey = "key";
}
