/*
 * Stands in for the price hosts through a loopback HTTP proxy, so the app's real network code can
 * run offline. The constructor first makes or reuses the keystore. It then swaps in global TLS
 * trust, system properties and the default proxy selector, each with its previous value saved, and
 * starts the accept thread. Tests register bodies with answer() before the app makes its requests.
 * serve() runs on a fresh thread for each connection, records the request and looks up the body.
 * close() must run to put the saved global state back and stop accepting.
 */
package com.dorvano.myfuellog2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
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
import java.nio.file.Files;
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
 * The fuel-price hosts as the tests stand them in. While open, the JVM's proxy selector sends every price host to a
 * socket on this machine: a host given an answer gets that file of src/test/resources (an answer in the host's own
 * format), any other price host gets its connection closed, as when no network is there. https goes through a
 * CONNECT tunnel with a certificate made for these hosts and trusted only while open.
 */
final class PriceHosts implements Closeable {
    /**
     * The selector matches these names ignoring case, and all of them go into the certificate's
     * subject alternative names, so one certificate passes hostname checks for each host.
     */
    static final String[] HOSTS = {"www.mimit.gov.it", "donnees.roulez-eco.fr", "sedeaplicaciones.minetur.gob.es",
            "www.spritpreisrechner.at", "creativecommons.tankerkoenig.de", "api.openchargemap.io", "api.goingelectric.de"};
    /**
     * One password serves the keystore, the private key and the trust store property.
     */
    private static final String PASS = "price-hosts";
    /**
     * Kept across instances, so keytool runs at most once per JVM.
     */
    private static File keyStore;

    /** What the app asked for, in arrival order: "CONNECT host" for a tunnel, "GET http(s)://host/path?query". */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> answers = new HashMap<>(); // address without query -> body
    private final ServerSocket server;
    /**
     * The field initializers run before the constructor body, so these hold the values from before
     * this instance changed anything, which close() puts back.
     */
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final SSLSocketFactory previousHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, String> previousProps = new HashMap<>();
    /**
     * Server side of each tunnel; serve() wraps the CONNECT socket with it.
     */
    private final SSLContext serverTls;

    PriceHosts() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        serverTls = SSLContext.getInstance("TLS");
        // The same store gives the server key here and the client trust below, so the self-made
        // certificate is trusted by the clients it serves.
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory()); // HttpURLConnection
        setProp("javax.net.ssl.trustStore", keyStore().getPath());                // OkHttp reads the trust store
        setProp("javax.net.ssl.trustStoreType", "PKCS12");
        setProp("javax.net.ssl.trustStorePassword", PASS);

        // Port 0 picks a free port; binding to loopback keeps the proxy off other interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // The loop ends when close() closes the server socket, which makes accept() throw.
            // Each connection gets its own thread, so a slow client does not hold up the others.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, a leftover accept thread never keeps the JVM alive.
        accept.setDaemon(true);
        accept.start();
        final Proxy here = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                for (String h : HOSTS) if (h.equalsIgnoreCase(uri.getHost())) return List.of(here);
                // Hosts outside the list keep the previous routing, or go direct when there was no
                // selector.
                return previousProxy != null ? previousProxy.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** From now on a request to this address (without its query) gets this body. */
    PriceHosts answer(String address, byte[] body) {
        // A second call with the same address replaces the earlier body; returning this lets calls
        // be chained.
        answers.put(address, body);
        return this;
    }

    /** A file of src/test/resources/prezzi as text. */
    static String file(String name) throws IOException {
        try (InputStream r = PriceHosts.class.getResourceAsStream("/prezzi/" + name)) {
            return new String(r.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean answers(String host) {
        for (String a : answers.keySet()) if (URI.create(a).getHost().equals(host)) return true;
        return false;
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousHttps);
        // A saved null means the property was unset before, so it is cleared rather than set.
        for (Map.Entry<String, String> e : previousProps.entrySet())
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        server.close();
    }

    private void setProp(String key, String value) {
        previousProps.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    private void serve(Socket s) {
        // Every early return closes the socket, which is how an unanswered host looks offline to
        // the client.
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readHead(in).get(0).split(" ");
            String scheme = "http", target = line[1];
            Socket talk = socket;
            if (line[0].equals("CONNECT")) {
                scheme = "https";
                String host = target.substring(0, target.indexOf(':'));
                requests.add("CONNECT " + host);
                if (!answers(host)) return; // no answer: the connection closes, as without network
                OutputStream out = socket.getOutputStream();
                // Only after this reply does the client start TLS on the same socket.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The TLS socket is layered over the open socket; the handshake runs on the first
                // read in readHead.
                SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(socket, host, socket.getPort(), false);
                tls.setUseClientMode(false);
                in = new BufferedInputStream(tls.getInputStream());
                List<String> head = readHead(in);
                line = head.get(0).split(" ");
                target = "https://" + host + line[1];
                talk = tls;
            }
            requests.add(line[0] + " " + target);
            byte[] body = answers.get(target.split("\\?")[0]);
            if (body == null) return; // no answer: the connection closes, as without network
            OutputStream out = talk.getOutputStream();
            // Content-Length together with Connection: close lets the client read exactly the body
            // and not reuse the connection.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            talk.close();
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * Reads byte by byte until a blank line, so no byte after the head is taken. ISO-8859-1 maps
     * each byte to one char, and trim() drops the CR of each CRLF.
     */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> head = new ArrayList<>();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String l = b.toString(StandardCharsets.ISO_8859_1).trim();
                b.reset();
                if (l.isEmpty()) break;
                head.add(l);
            } else {
                b.write(c);
            }
        }
        // A stream that ends before any line throws, and serve() treats that as a client that went
        // away.
        if (head.isEmpty()) throw new IOException("no request");
        return head;
    }

    /** A key and certificate for every price host, made once with the JDK's keytool. */
    private static synchronized File keyStore() throws Exception {
        // Being synchronized, concurrent first calls cannot both run keytool.
        if (keyStore != null) return keyStore;
        File dir = Files.createTempDirectory("price-hosts").toFile();
        File f = new File(dir, "hosts.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        // Runs the keytool of the running JDK; the certificate is valid for 30 days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                f.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS, "-alias", "hosts",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=price hosts", "-ext", san.toString())
                .redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall keytool; stderr is merged in
        // so a failure message ends up in the exception.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        f.deleteOnExit();
        dir.deleteOnExit();
        keyStore = f;
        return f;
    }
}
