/*
 * Sends POST requests to one of several interchangeable hosts, moving to the next host after each
 * failed attempt. The constructor copies the given host list and shuffles the copy, so each client
 * starts at a random host without reordering the caller's list. buildUrl and advanceHost share
 * currentIndex under the instance lock. post makes up to three attempts and rethrows the last
 * failure unchecked.
 */
package app.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MirrorHttpClient {

    private static final Map recentHosts = new LinkedHashMap() {

        protected final boolean removeEldestEntry(java.util.Map.Entry entry) {
            // Evicts the eldest entry once more than 100 are held.
            return size() > 100;
        }

    };
    private final HostPool hosts;
    private int currentIndex;

    public MirrorHttpClient(HostPool hostpool) {
        hosts = new HostPool(hostpool.hostList);
        Collections.shuffle(hosts.hostList);
        currentIndex = 0;
    }

    private synchronized String buildUrl(String path) {
        return (String) hosts.hostList.get(currentIndex) + path;
    }

    private synchronized void advanceHost() {
        int i = currentIndex;
        // Wraps around: with 3 hosts, index 2 advances to 0.
        currentIndex = (i + 1) % hosts.hostList.size();
    }

    // Tries up to three times; client errors (below 500) stop the retries.
    public final byte[] post(String path, byte body[]) {
        IOException ioexception = null;
        int i = 0;
        for (; i < 3; i++) {
            String url = buildUrl(path);
            try {
                HttpClient.HttpResponse httpresponse = HttpClient.getInstance().post(url, body);
                if (httpresponse.getCode() == 200)
                    return httpresponse.getBody();
                // 204 means success with no body, reported as null.
                if (httpresponse.getCode() == 204)
                    return null;
                ioexception = new IOException((new StringBuilder("bad response ")).append(httpresponse.getCode()).toString());
                // A 4xx stops retrying at once; a 5xx or IOException moves to the next host, so
                // 503, 503, 200 returns the third host's body.
                if (httpresponse.getCode() < 500)
                    break;
            } catch (IOException e) {
                ioexception = e;
            }
            advanceHost();
        }
        // Every path that reaches here has set ioexception, either from a bad status or a caught
        // IOException.
        throw sneakyThrow(ioexception);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause; the
        // return type lets callers write throw.
        throw (T) throwable;
    }

    public static final class HostPool {

        private final List hostList;

        public HostPool(List list) {
            hostList = new ArrayList();
            hostList.addAll(list);
        }
    }
}
