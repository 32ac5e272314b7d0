/*
 * Tests MTFPHttpClient against a local HttpServer whose answer handler records each request and
 * picks a reply by path. The client reports progress as EN_00 events on the Engine double.
 * Parameter 0 is a status (0 for headers, 1 for a page, 2 for the last page, 3 for an error),
 * parameter 1 is the handle, and error events carry a third parameter with the error code.
 * readBody plays the engine side: it waits for each event, copies each page out with gRB and calls
 * sFC so the client continues. Other tests cover the headers through gRH, the redirect location
 * through gLU, cancelling with CU, a proxy set with sSF, and TLS.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Every client is built with this handle, and every event must carry it back as its long
     * parameter 1.
     */
    private static final long HANDLE = 77L;
    private HttpServer server;
    /**
     * Appended on the server's handler threads, under a lock on the list itself.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        Engine.clear();
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers by path; keeps each request's method, token header, URI and body. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // The request body is read in full before replying. Each record is "method token URI
        // body", and a missing X-Token header prints as null.
        byte[] sent = exchange.getRequestBody().readAllBytes();
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + exchange.getRequestURI() + " " + new String(sent, StandardCharsets.UTF_8));
        }
        byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.equals("/big")) {
            // Byte i holds (byte) i, so the last byte is (byte) 11999, which the paging test
            // checks.
            body = new byte[12000];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) i;
            }
        } else if (path.equals("/moved")) {
            // The 302 carries a relative Location and an x-append-json header that the client
            // exposes through getAppendJson.
            status = 302;
            exchange.getResponseHeaders().add("Location", "/elsewhere");
            exchange.getResponseHeaders().add("x-append-json", "{\"bonus\":1}");
        } else if (path.equals("/missing")) {
            status = 404;
            body = "no such page".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/slow")) {
            try {
                // 1500 ms is longer than the 300 ms timeout in the timeout test. If the sleep is
                // interrupted, the handler returns without replying.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
        } else if (path.equals("/stalled")) {
            // The headers come at once and the body never does.
            exchange.sendResponseHeaders(status, body.length);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // ends with the server
            }
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Plays the engine: resumes after the headers and after each page, and collects the body. */
    private static byte[] readBody(MTFPHttpClient client, List<Integer> pages) throws InterruptedException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // 5124 bytes is a 4-byte length prefix plus the largest page of 5120 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(5124);
        for (int seen = 0; ; seen++) {
            // awaitEvents returns every event so far, and index seen picks the one not yet
            // handled.
            MTFPEvent event = Engine.awaitEvents("EN_00", seen + 1).get(seen);
            assertEquals(HANDLE, event.getLongParameter(1));
            if (event.getParameterNum() == 3) {
                throw new AssertionError("network error " + event.getIntegerParameter(2));
            }
            int status = event.getIntegerParameter(0);
            // Status 0 means the headers arrived with no page, so the loop only calls sFC.
            if (status != 0) {
                buffer.clear();
                assertEquals(0, client.gRB(buffer));
                // gRB writes the page length into the first four bytes in native byte order,
                // followed by the page data from offset 4.
                int size = buffer.order(ByteOrder.nativeOrder()).getInt(0);
                byte[] page = new byte[size];
                buffer.position(4);
                buffer.get(page);
                body.write(page, 0, size);
                pages.add(size);
                if (status == 2) {
                    return body.toByteArray();
                }
            }
            // sFC runs after the headers and after each page except the last, and the client waits
            // for it before sending its next event.
            client.sFC();
        }
    }

    private static int awaitError() throws InterruptedException {
        MTFPEvent event = Engine.awaitEvents("EN_00", 1).get(0);
        assertEquals(3, event.getParameterNum());
        assertEquals(3, event.getIntegerParameter(0));
        return event.getIntegerParameter(2);
    }

    private MTFPHttpClient client() {
        return new MTFPHttpClient(RuntimeEnvironment.getApplication(), HANDLE);
    }

    @Test
    public void getWithHeaderLinesReadsTheBody() throws Exception {
        MTFPHttpClient client = client();
        // The header lines are split by CRLF. The line without a colon does not keep X-Token from
        // arriving, as the recorded request shows.
        client.sR(url("/hello"), 0, "X-Token: abc\r\nnot a header\r\nAccept: text/plain", 2000);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), readBody(client, new ArrayList<>()));
        ByteBuffer head = ByteBuffer.allocate(8);
        assertEquals(0, client.gRH(head));
        assertEquals(200, head.getInt(0));
        // gRH writes the status and then a second int, here 5, the body length. It returns 0
        // because there is no Location.
        assertEquals(5, head.getInt(4));
        assertEquals(Arrays.asList("GET abc /hello "), requests);
    }

    @Test
    public void postPutAndDeleteSendTheirMethodAndBody() throws Exception {
        // The array is 10 bytes but the call passes 8, so only {"id":3} is sent. The trailing xx
        // is dropped, as the recorded bodies show.
        byte[] body = "{\"id\":3}xx".getBytes(StandardCharsets.UTF_8);
        // The index is the method code. Slot 0 is left null because code 0 is the GET the other
        // tests use.
        String[] methods = { null, "POST", "PUT", "DELETE" };
        for (int method = 1; method <= 3; method++) {
            Engine.clear();
            MTFPHttpClient client = client();
            // DELETE uses the overload without a body, so its recorded body is empty.
            if (method == 3) {
                client.sR(url("/items/3"), method, "X-Token: t" + method, 2000);
            } else {
                client.sR(url("/items"), method, "X-Token: t" + method, body, 8, 2000);
            }
            readBody(client, new ArrayList<>());
        }
        assertEquals(Arrays.asList("POST t1 /items {\"id\":3}", "PUT t2 /items {\"id\":3}", "DELETE t3 /items/3 "), requests);
    }

    @Test
    public void largeBodyIsReadInPagesOfAtMost5120Bytes() throws Exception {
        MTFPHttpClient client = client();
        client.sR(url("/big"), 0, null, 2000);
        List<Integer> pages = new ArrayList<>();
        byte[] body = readBody(client, pages);
        // 12000 = 5120 + 5120 + 1760, which gives two status-1 events and then a final status-2
        // page.
        assertEquals(Arrays.asList(5120, 5120, 1760), pages);
        assertEquals(12000, body.length);
        assertEquals((byte) 11999, body[11999]);
        assertEquals(2, Engine.events("EN_00").stream().filter(e -> e.getIntegerParameter(0) == 1).count());
    }

    @Test
    public void redirectIsReportedWithItsLocationWhenNotFollowed() throws Exception {
        MTFPHttpClient client = client();
        // After this sSF call the 302 is not followed: only /moved is requested, and its Location
        // is handed back.
        client.sSF(null, 0, 0);
        client.sR(url("/moved"), 0, null, 2000);
        readBody(client, new ArrayList<>());
        ByteBuffer head = ByteBuffer.allocate(64);
        // Here gRH returns the Location's length, and gLU then writes the Location into the
        // buffer, read back from the start of the array up to the buffer's position.
        assertEquals("/elsewhere".length(), client.gRH(head));
        assertEquals(302, head.getInt(0));
        assertEquals(0, client.gLU(head));
        assertEquals("/elsewhere", new String(head.array(), 0, head.position(), StandardCharsets.UTF_8));
        assertEquals("{\"bonus\":1}", client.getAppendJson());
        assertEquals(11, client.getAppendJsonSize());
        assertEquals(Arrays.asList("GET null /moved "), requests);
    }

    @Test
    public void errorStatusBodyComesFromTheErrorStream() throws Exception {
        MTFPHttpClient client = client();
        client.sR(url("/missing"), 0, null, 2000);
        assertArrayEquals("no such page".getBytes(StandardCharsets.UTF_8), readBody(client, new ArrayList<>()));
        ByteBuffer head = ByteBuffer.allocate(8);
        assertEquals(0, client.gRH(head));
        assertEquals(404, head.getInt(0));
        // Without a Location, gLU returns -1 and there is no append JSON.
        assertEquals(-1, client.gLU(head));
        assertNull(client.getAppendJson());
    }

    @Test
    public void timeoutsAndRefusedConnectionsAreNetworkErrors() throws Exception {
        MTFPHttpClient client = client();
        // The server's 1500 ms delay outruns the 300 ms timeout, giving error code 3. The refused
        // connection below gives code 2.
        client.sR(url("/slow"), 0, null, 300);
        assertEquals(3, awaitError());

        int closedPort;
        // The socket binds a free port and is closed at once, so nothing listens on that port
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Engine.clear();
        client = client();
        client.sR("http://127.0.0.1:" + closedPort + "/", 0, null, 2000);
        assertEquals(2, awaitError());
    }

    @Test
    public void cancelStopsTheRequestAndFreesTheClient() throws Exception {
        // The next request starts at once on the same client and gets no event of the cancelled one.
        MTFPHttpClient client = client();
        client.sR(url("/slow"), 0, null, 5000);
        // The sleep lets the request thread block on /slow. The thread is taken by reflection
        // before CU so the test can check it ends within a second.
        Thread.sleep(300);
        Thread waiting = ReflectionHelpers.getField(client, "requestThread");
        client.CU();
        client.sR(url("/hello"), 0, null, 2000);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), readBody(client, new ArrayList<>()));
        waiting.join(1000);
        assertFalse(waiting.isAlive());

        // Cancelled after HTTP_OK, while reading waits for sFC: the reader ends too.
        Engine.clear();
        client = client();
        client.sR(url("/stalled"), 0, null, 5000);
        Thread reader = ReflectionHelpers.getField(client, "requestThread");
        // Status 0 means the headers are in and the reader now waits for sFC. Clearing the events
        // lets readBody count the new request's events from zero.
        assertEquals(0, Engine.awaitEvents("EN_00", 1).get(0).getIntegerParameter(0));
        Thread.sleep(100);
        Engine.clear();
        client.CU();
        client.sR(url("/hello"), 0, null, 2000);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), readBody(client, new ArrayList<>()));
        reader.join(1000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void proxyStringSendsTheRequestThroughThatHostAndPort() throws Exception {
        MTFPHttpClient client = client();
        // The proxy is given as "host:port" and points at the local server. game.invalid uses a
        // reserved name that never resolves, and the absolute URI in the record shows the request
        // went through the proxy.
        client.sSF("127.0.0.1:" + server.getAddress().getPort(), 0, 0);
        client.sR("http://game.invalid/news", 0, null, 2000);
        readBody(client, new ArrayList<>());
        assertEquals(Arrays.asList("GET null http://game.invalid/news "), requests);
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the platform's TLS then trusts the test certificate's key store
    public void httpsRequestGoesThroughTheTlsSocketFactory() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keys = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::answer);
        https.start();
        // The client trusts the same store through these system properties, and the finally block
        // clears them so later tests are not affected.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            MTFPHttpClient client = client();
            client.sR("https://127.0.0.1:" + https.getAddress().getPort() + "/secure", 0, null, 5000);
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), readBody(client, new ArrayList<>()));
        } finally {
            https.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
