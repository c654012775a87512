/*
 * Parameters are appended to the address as they are added, so all of them must come before send;
 * the body defaults to zero bytes, so without setBody a POST goes out empty. Each send opens, uses
 * and disconnects its own connection, and send leaves the address unchanged.
 */
package net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POSTs a body to a host with query parameters added to its address, and returns the answer's
 * body as UTF-8 text. An HTTP error status throws.
 */
public class RequestBuilder {
    private final StringBuilder url;
    private byte[] body = new byte[0];

    public RequestBuilder(String host) {
        this.url = new StringBuilder(host);
    }

    public RequestBuilder addParam(String key, String value) throws IOException {
        // The first parameter opens the query with '?', later ones join with '&'; a host that
        // already holds '?' gets '&' from the start. Example: host h with (a, "b c") then (d, "1")
        // becomes h?a=b+c&d=1.
        url.append(url.indexOf("?") < 0 ? '?' : '&')
                .append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        return this;
    }

    public RequestBuilder setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public String send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // HttpURLConnection throws IOException here on a 4xx or 5xx status, which is how an
            // error status throws.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }
}
