/*
 * Holds one reply's HTTP status code and its full body bytes.
 */
package com.zenlanor.cma.clauncher.net;

public class Response {
    public int status;
    public byte[] body;
}
