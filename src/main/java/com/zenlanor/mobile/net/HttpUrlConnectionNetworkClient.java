/*
 * Implements NetworkClient on HttpURLConnection with 30 s connect and read timeouts; a request
 * body, when given, is written in full before the status is read. The returned stream belongs to
 * the open connection, so close, which disconnects, must come after reading.
 */
package com.zenlanor.mobile.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionNetworkClient implements NetworkClient {
    private static final int TIMEOUT = 30000;

    private HttpURLConnection mConnection;

    @Override
    public ResponseModel getInputStream(String url) throws IOException {
        return execute(url, "GET", null);
    }

    @Override
    public ResponseModel sendPostRequest(String url, byte[] content)
            throws IOException {
        return execute(url, "POST", content);
    }

    private ResponseModel execute(String url, String method, byte[] content)
            throws IOException {
        mConnection = (HttpURLConnection) new URL(url).openConnection();
        mConnection.setConnectTimeout(TIMEOUT);
        mConnection.setReadTimeout(TIMEOUT);
        mConnection.setRequestMethod(method);
        if (content != null) {
            mConnection.setDoOutput(true);
            // A fixed length sends a Content-Length header and streams the body instead of
            // buffering it.
            mConnection.setFixedLengthStreamingMode(content.length);
            OutputStream out = mConnection.getOutputStream();
            out.write(content);
            out.close();
        }
        ResponseModel response = new ResponseModel();
        response.method = method;
        response.status = mConnection.getResponseCode();
        // Statuses below 400 read the normal stream; for 4xx and 5xx, getErrorStream is used,
        // which is null when the server sent no body.
        response.in = response.status < 400 ? mConnection.getInputStream()
                : mConnection.getErrorStream();
        return response;
    }

    @Override
    public void close() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
