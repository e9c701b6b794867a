/*
 * Serves canned JSON over HTTPS for a fixed set of host names while a test runs. The constructor
 * loads a PKCS12 key store from the test resources and builds a TLS context from it. It also
 * points the JVM trust store properties and the HttpsURLConnection default factory at that store,
 * starts a loopback accept thread, and installs a proxy selector that sends only the named hosts
 * to that loopback port. Each tunnelled connection is answered on its own daemon thread and
 * recorded in requests. close puts the proxy selector, the socket factory and the properties back
 * and stops the server, so every instance must be closed, for example with try-with-resources.
 */
package com.dorvano.myfuellog2.rifornimenti;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers in place of the weather and places hosts, which no network reaches here. The JVM's proxy selector sends
 * the app's own HTTPS requests for the given hosts (OkHttp and HttpURLConnection alike) through a tunnel to this
 * local server, which presents a certificate for those names that the JVM trusts for the time of the test. Every
 * other host goes out directly (and fails here).
 */
final class FakeHosts implements AutoCloseable {
    private static final String STORE = "/rifornimenti/fake-hosts.p12";
    private static final char[] PASSWORD = "fakefake".toCharArray();

    /** The requests received, as https://host/path?query. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Host name to JSON body; filled once in the constructor, then read by the proxy selector and
     * by the connection threads.
     */
    private final Map<String, String> answers = new HashMap<>();
    private final ServerSocket server;
    private final SSLContext tls;
    private final ProxySelector oldSelector;
    private final SSLSocketFactory oldHttpsFactory;
    /**
     * Values the touched system properties held before, null for one that was unset, so close can
     * restore or clear each.
     */
    private final Map<String, String> oldProps = new HashMap<>();
    private final java.io.File trustFile;

    /** hostsAndBodies: host, JSON answer, host, JSON answer, ... */
    FakeHosts(String... hostsAndBodies) throws Exception {
        // Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last host, and a repeated host keeps its last body.
        for (int i = 0; i < hostsAndBodies.length; i += 2) answers.put(hostsAndBodies[i], hostsAndBodies[i + 1]);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = FakeHosts.class.getResourceAsStream(STORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is both the server's key material and the client's trust, so the
        // certificate it holds is accepted by clients using these trust managers.
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // The trustStore property takes a file path, not a classpath resource, so the store is
        // copied into a temporary file that close deletes.
        trustFile = java.io.File.createTempFile("fake-hosts", ".p12");
        try (InputStream in = FakeHosts.class.getResourceAsStream(STORE);
             OutputStream out = new java.io.FileOutputStream(trustFile)) {
            in.transferTo(out);
        }
        // OkHttp builds its trust manager from the JVM's default trust store on every new client.
        setProp("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        setProp("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        setProp("javax.net.ssl.trustStoreType", "PKCS12");
        oldHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The old factory is saved first so close can put it back; HttpsURLConnection instances
        // created afterwards use the context that trusts the store's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port; binding to the loopback address keeps the server off every
        // other interface.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "fake-hosts");
        // Daemon, so an accept thread left running cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();

        oldSelector = ProxySelector.getDefault();
        // An HTTP-type proxy makes HTTPS clients first ask for a CONNECT tunnel, which serve
        // answers before the TLS handshake starts.
        final Proxy tunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only hosts with an answer go to the tunnel; serve looks the body up by host, so
                // it relies on this filter.
                return Collections.singletonList(answers.containsKey(uri.getHost()) ? tunnel : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private void setProp(String key, String value) {
        oldProps.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                // Blocks until a client connects; once close shuts the socket, accept throws and
                // the return below ends the loop.
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "fake-hosts-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        try (Socket s = plain) {
            String connect = head(s.getInputStream());
            // The CONNECT line reads like "CONNECT host:443 HTTP/1.1"; its second word split at
            // the colon gives the host without its port.
            String host = connect.split(" ")[1].split(":")[0];
            // The client waits for this 200 reply before starting TLS on the same socket.
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            // Wraps the already open socket; autoClose true means closing the SSL socket also
            // closes the plain one.
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true)) {
                // Server mode makes this side present the key store's certificate during the
                // handshake.
                ssl.setUseClientMode(false);
                String request = head(ssl.getInputStream());
                requests.add("https://" + host + request.split(" ")[1]);
                byte[] body = answers.get(host).getBytes(StandardCharsets.UTF_8);
                OutputStream out = ssl.getOutputStream();
                // Content-Length counts UTF-8 bytes, not characters; Connection: close tells the
                // client not to reuse the socket, which is closed when this block ends.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one byte at a time up to and including the blank line that ends the headers, so
     * nothing beyond them is consumed; at end of stream it returns whatever was read, possibly an
     * empty string.
     */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            b.write(c);
            String s = b.toString(StandardCharsets.US_ASCII);
            if (s.endsWith("\r\n\r\n")) return s;
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    /** Waits (bounded) until the condition holds, running the main looper meanwhile. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // At most 1000 rounds of settling plus a 10 ms sleep; if the condition never holds the
        // method simply returns, so the caller must still check it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            RifUi.settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The selector is restored first, so new requests stop going to the server that is about
        // to close.
        ProxySelector.setDefault(oldSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldHttpsFactory);
        for (Map.Entry<String, String> e : oldProps.entrySet()) {
            // A property that had no value before is cleared, since System.setProperty rejects a
            // null value.
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        }
        // Closing the server socket makes the accept thread's pending accept throw, which ends
        // that thread.
        server.close();
        trustFile.delete();
    }
}
