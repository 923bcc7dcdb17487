/*
 * Stand-in for android.net.http.AndroidHttpClient, the legacy platform HTTP client that no registry
 * serves (it left the platform with Android's Apache HTTP library). It holds only the members that
 * WebClient and InfrastructureModule call and does the real exchange over java.net.HttpURLConnection,
 * answering with httpcore's BasicHttpResponse, so that it stays off httpclient's SSL classes.
 * Redirects are not followed here: WebClient follows them itself.
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class AndroidHttpClient {

    private final String userAgent;
    private boolean closed;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        if (closed) {
            throw new IllegalStateException("client is closed");
        }
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(request.getMethod());
            connection.setRequestProperty("User-Agent", userAgent);
            // With no request parameters, or a timeout of 0, no connect timeout is set, and no
            // read timeout is ever set. The platform client keeps 60 second connect and socket
            // timeouts in the parameters newInstance builds.
            int timeout = request.getParams() == null ? 0 : HttpConnectionParams.getConnectionTimeout(request.getParams());
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
            }
            for (Header header : request.getAllHeaders()) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
            HttpEntity body = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (body != null) {
                connection.setDoOutput(true);
                if (body.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", body.getContentType().getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
            }

            int status = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() == null) {
                    continue; // the status line
                }
                for (String value : field.getValue()) {
                    response.addHeader(field.getKey(), value);
                }
            }
            // The whole body is read into memory before the response is returned, unlike the
            // platform client, whose response entity streams from the connection.
            ByteArrayEntity entity = new ByteArrayEntity(readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    public void close() {
        closed = true;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toByteArray();
    }
}
