package app.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP over HttpURLConnection. A response of any status is returned; only a failed
 * connection or transfer throws.
 */
public final class HttpClient {

    private static HttpClient instance;

    public static synchronized HttpClient getInstance() {
        if (instance == null)
            instance = new HttpClient();
        return instance;
    }

    public final HttpResponse get(String s) throws IOException {
        return request(s, null);
    }

    public final HttpResponse post(String s, byte abyte0[]) throws IOException {
        return request(s, abyte0);
    }

    // A body makes the request a POST. The response body is read only below 400.
    private HttpResponse request(String s, byte abyte0[]) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(s).openConnection();
        try {
            if (abyte0 != null) {
                connection.setDoOutput(true);
                OutputStream outputstream = connection.getOutputStream();
                outputstream.write(abyte0);
                outputstream.close();
            }
            int i = connection.getResponseCode();
            if (i >= 400)
                return new HttpResponse(i, null);
            InputStream inputstream = connection.getInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte buffer[] = new byte[8192];
            for (int j; (j = inputstream.read(buffer)) != -1; )
                bytearrayoutputstream.write(buffer, 0, j);
            inputstream.close();
            return new HttpResponse(i, bytearrayoutputstream.toByteArray());
        } finally {
            connection.disconnect();
        }
    }

    public static final class HttpResponse {

        private final int code;
        private final byte body[];

        HttpResponse(int i, byte abyte0[]) {
            code = i;
            body = abyte0;
        }

        public final int getCode() {
            return code;
        }

        public final byte[] getBody() {
            return body;
        }
    }
}
