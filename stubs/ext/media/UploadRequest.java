// Stand-in for the upload request that UploadForm sends: one multipart/form-data HTTP POST through
// the phone's javax.microedition.io.HttpConnection, the fields as form fields, then the file under
// the given field name; send returns the server's answer body.
package ext.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class UploadRequest {
    private static final String BOUNDARY = "----UploadBoundary7m7x9q3";
    private final String url;
    private final byte[] body;

    public UploadRequest(String url, Hashtable fields, String fileField, String fileName, String mimeType, byte[] data) throws Exception {
        this.url = url;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + fields.get(name) + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
            + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        body = out.toByteArray();
    }

    // Each call is one attempt: a new connection, the same body.
    public String send(byte attempt) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
            InputStream in = c.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                answer.write(b);
            }
            in.close();
            return new String(answer.toByteArray(), "UTF-8");
        } finally {
            c.close();
        }
    }
}
