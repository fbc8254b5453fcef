/*
 * Contract for a client that fetches a URL or posts bytes to it, each returning a ResponseModel,
 * and can be closed.
 */
package com.zenlanor.mobile.net;

import java.io.IOException;

public interface NetworkClient {
    public abstract ResponseModel getInputStream(String url) throws IOException;

    public abstract ResponseModel sendPostRequest(String url, byte[] content)
            throws IOException;

    public void close();
}
