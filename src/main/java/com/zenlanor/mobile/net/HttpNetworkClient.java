/*
 * Implements NetworkClient on Apache's DefaultHttpClient. GET and POST both go through execute,
 * which builds a fresh client with 30 s connect and socket timeouts and returns the status with
 * the still-open body stream. The caller reads that stream and only then calls close, which shuts
 * the connection manager down; closing first would cut the stream off.
 */
package com.zenlanor.mobile.net;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * NetworkClient on Apache's HttpClient, for the platforms before Froyo.
 */
public class HttpNetworkClient implements NetworkClient {
    private static final int TIMEOUT = 30000;

    /**
     * Refers only to the client of the latest request, so one instance serves one request at a
     * time.
     */
    private DefaultHttpClient mClient;

    @Override
    public ResponseModel getInputStream(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    @Override
    public ResponseModel sendPostRequest(String url, byte[] content)
            throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new ByteArrayEntity(content));
        return execute(post);
    }

    private ResponseModel execute(HttpUriRequest request) throws IOException {
        mClient = new DefaultHttpClient();
        HttpParams params = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpResponse httpResponse = mClient.execute(request);
        ResponseModel response = new ResponseModel();
        // Records GET or POST as reported by the request object.
        response.method = request.getMethod();
        response.status = httpResponse.getStatusLine().getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        // A reply without an entity gives a null stream, which readers must check before use.
        response.in = entity != null ? entity.getContent() : null;
        return response;
    }

    @Override
    public void close() {
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
            mClient = null;
        }
    }
}
