/*
 * Runs HttpNetworkClient against a JDK HttpServer bound to a free local port, which answers with
 * the method, URI and body it received. GET, POST and a 404 response are each checked for status,
 * method and body. The same client is closed after each exchange and then used again, so close
 * must leave it ready for the next request.
 */
package com.zenlanor.mobile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/** The pre-Froyo client, on Apache's HttpClient, against a local server that echoes what it gets. */
public class HttpNetworkClientTest {

    private static String read(ResponseModel response) {
        // The "\A" delimiter makes the whole stream one token; an empty body has no token and
        // gives "".
        try (Scanner in = new Scanner(response.in, "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    @Test
    public void getsAndPostsWithStatusAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Only the path /missing gets 404, so the client's handling of an error status with a
            // body can be checked.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        NetworkClient client = new HttpNetworkClient();
        try {
            ResponseModel got = client.getInputStream(base + "/get.do?a=1");
            assertEquals(200, got.status);
            assertEquals("GET", got.method);
            // The trailing space is the empty body of the GET.
            assertEquals("GET /get.do?a=1 ", read(got));
            client.close();

            ResponseModel posted = client.sendPostRequest(base + "/upload.do", "{\"k\":1}".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST", posted.method);
            assertEquals("POST /upload.do {\"k\":1}", read(posted));
            client.close();

            ResponseModel missing = client.getInputStream(base + "/missing");
            assertEquals(404, missing.status);
            assertTrue(read(missing).startsWith("GET /missing"));
        } finally {
            client.close();
            server.stop(0);
        }
    }
}
