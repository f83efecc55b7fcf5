package ext.media;

import java.util.Hashtable;

public final class UploadRequest {
    public UploadRequest(String url, Hashtable fields, String fileField, String fileName, String mimeType, byte[] data) throws Exception {
    }

    public String send(byte attempt) throws Exception {
        return "";
    }
}
