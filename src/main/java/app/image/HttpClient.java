/*
 * Sends GET or POST requests and returns the status code with the whole response body held in
 * memory. get and post both go through request and differ only in whether a body is passed. The
 * one shared instance is created lazily under a lock.
 */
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

    public final HttpResponse get(String url) throws IOException {
        return request(url, null);
    }

    public final HttpResponse post(String url, byte body[]) throws IOException {
        return request(url, body);
    }

    // A body makes the request a POST. The response body is read only below 400.
    private HttpResponse request(String url, byte body[]) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream outputstream = connection.getOutputStream();
                outputstream.write(body);
                outputstream.close();
            }
            // getResponseCode sends the request and waits for the status; from 400 up the body is
            // null, so callers check the code before getBody.
            int code = connection.getResponseCode();
            if (code >= 400)
                return new HttpResponse(code, null);
            InputStream inputstream = connection.getInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte buffer[] = new byte[8192];
            // Copies 8 KB at a time until read returns -1, so a large response costs its full size
            // in heap.
            for (int count; (count = inputstream.read(buffer)) != -1; )
                bytearrayoutputstream.write(buffer, 0, count);
            inputstream.close();
            return new HttpResponse(code, bytearrayoutputstream.toByteArray());
        } finally {
            // Runs on every exit, including a thrown IOException, so the connection is released
            // even when a read fails.
            connection.disconnect();
        }
    }

    public static final class HttpResponse {

        private final int code;
        private final byte body[];

        HttpResponse(int code, byte body[]) {
            this.code = code;
            this.body = body;
        }

        public final int getCode() {
            return code;
        }

        public final byte[] getBody() {
            return body;
        }
    }
}
