package com.ixlerel.dev21732.app674041;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is
 * "current,status,peak,max,unique,bitrate,song title". On failure the listener gets
 * onError(url, -1) when the page cannot be read, or onError(url, -3) when it is no status page,
 * and then the empty result, so the waiting dialog always closes.
 */
public class RemoteTrackTask extends LoadTask<String> {

    static final int ERROR_NO_CONNECTION = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private String url;
    /**
     * 0 means no error. It is set in the background and read in onPostExecute.
     */
    private int error;

    public RemoteTrackTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException | RuntimeException e) {
            error = ERROR_NO_CONNECTION;
            return null;
        }
        ItemResult result = parse(page);
        if (result == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // onError comes before the result, so the listener sees the error before the empty result.
        if (error != 0) {
            listener.onError(url, error);
        }
        super.onPostExecute(result);
    }

    private static String read(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        // Status pages answer browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Each timeout is 10 s. The read timeout applies to each read, not to the whole body.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the status line out of the page, or gives null when the page holds none.
     */
    private static ItemResult parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas in the title:
        // "<body>5,1,9,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            // Any non-numeric field means the page is no status page.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
