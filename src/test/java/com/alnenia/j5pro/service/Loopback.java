/*
 * Starts loopback servers for the tunnel tests. One is an Apache SSHD server with password login
 * and forwarding allowed. One is a JDK HttpServer that answers every path with one fixed body. The
 * third, Front, relays connections and can end TLS and record the request head and SNI. Every
 * server binds port 0, so the OS picks a free port that callers read back after start. readHead
 * reads a header block byte by byte, and pipe copies one direction of a connection on its own
 * thread; Front uses both.
 */
package com.alnenia.j5pro.service;

import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** The hosts that the tunnel reaches, all on loopback: an SSH server, fronts and an HTTP server. */
final class Loopback {
    /**
     * Every server binds here and every client connects here, so nothing listens on outside
     * interfaces.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    static SshServer sshServer(String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(LOOPBACK.getHostAddress());
        // Port 0 lets the OS choose a port; callers read the real one with getPort after start.
        sshd.setPort(0);
        // Host key data goes into a new temp file rather than a fixed path shared between runs.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        // Only the one user and password given are accepted; the session argument is ignored.
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        // Lets the SSH session open forwarded connections to other loopback ports, which the tests
        // that reach the web server through the tunnel rely on.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }

    static HttpServer httpServer(String body) throws IOException {
        // A backlog of 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Reads one byte at a time so nothing past the blank line that ends the head is taken; bytes
     * after it stay in the stream for the next reader. If the stream ends first, whatever arrived
     * is returned. ISO-8859-1 maps every byte to one char, so decoding never fails.
     */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString("ISO-8859-1").endsWith("\r\n\r\n")) break;
        }
        return head.toString("ISO-8859-1");
    }

    /**
     * Copies until the input ends, flushing each chunk so relayed data isn't held back, then
     * closes the output so the far side sees end of stream. An IOException, such as from a closed
     * socket, just ends the thread.
     */
    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                out.close();
            } catch (IOException ignored) {
                // closed
            }
        }).start();
    }

    /**
     * A front that takes the tunnel's connection (in TLS when tls is set), reads the payload's head
     * when readsPayload is set, answers 200 and pipes to the target: the host:port of a CONNECT
     * line, else targetPort. It keeps the heads and the SNI it was given.
     */
    static final class Front implements AutoCloseable {
        /**
         * Copy-on-write lists, because serve threads add entries while the test thread reads them.
         */
        final List<String> heads = new CopyOnWriteArrayList<>();
        final List<String> serverNames = new CopyOnWriteArrayList<>();
        final ServerSocket server;

        /**
         * In TLS mode the socket comes from tlsContext, so each such Front runs keytool once;
         * backlog is 50 either way.
         */
        Front(boolean tls, boolean readsPayload, int targetPort) throws Exception {
            server = tls ? tlsContext().getServerSocketFactory().createServerSocket(0, 50, LOOPBACK)
                    : new ServerSocket(0, 50, LOOPBACK);
            new Thread(() -> {
                // Loops until close(). Closing the server socket makes accept throw, which ends
                // this thread.
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        // Each client gets its own thread, so a long-lived relay doesn't block
                        // later accepts.
                        new Thread(() -> serve(client, readsPayload, targetPort)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }

        int port() {
            return server.getLocalPort();
        }

        private void serve(Socket client, boolean readsPayload, int targetPort) {
            try {
                if (client instanceof SSLSocket) {
                    SSLSocket tls = (SSLSocket) client;
                    // The handshake runs first so the session and its requested server names exist
                    // before any payload is read.
                    tls.startHandshake();
                    for (SNIServerName name : ((ExtendedSSLSession) tls.getSession()).getRequestedServerNames()) {
                        // SNI host names are ASCII, so the encoded bytes decode directly to the
                        // name.
                        serverNames.add(new String(name.getEncoded(), StandardCharsets.US_ASCII));
                    }
                }
                int port = targetPort;
                if (readsPayload) {
                    String head = readHead(client.getInputStream());
                    heads.add(head);
                    if (head.startsWith("CONNECT ")) {
                        String target = head.split(" ")[1];
                        port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
                    }
                    // The 200 is written only after a head was read; without readsPayload the
                    // front is a plain TCP relay.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                Socket target = new Socket(LOOPBACK, port);
                // One pipe per direction; serve then returns, and the two threads carry the
                // connection.
                pipe(client.getInputStream(), target.getOutputStream());
                pipe(target.getInputStream(), client.getOutputStream());
            } catch (Exception e) {
                // Any failure, whether in the handshake, the port parse or the target connect,
                // closes the client, so the tunnel sees its connection drop.
                try {
                    client.close();
                } catch (IOException ignored) {
                    // closed
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** A self-signed server certificate made by the JDK's keytool. */
    private static SSLContext tlsContext() throws Exception {
        // A new temp directory each call, so keytool never finds an existing keystore at this
        // path.
        File store = new File(Files.createTempDirectory("front").toFile(), "front.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "front", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=front", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Drains keytool's merged output before waiting, so a full pipe buffer can't stall the
        // process.
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the null trust managers and random source mean the
        // platform defaults.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
