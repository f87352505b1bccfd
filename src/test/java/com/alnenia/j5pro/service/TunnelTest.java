/*
 * End-to-end tests of the tunnel. Each test builds a Profile aimed at Loopback servers, saves and
 * selects it, and launches the app through AppHost. It then presses the floating window's toggle
 * and polls SecondVPN's static status until the wanted state arrives. Success cases send HTTP
 * through TunnelManager's local proxy port and check what the front recorded. Failure cases check
 * the reason written to AppLogManager. setUp starts a fresh SSH and web server per test; tearDown
 * stops a still-connected tunnel first, then closes the fronts and servers.
 */
package com.alnenia.j5pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnenia.j5pro.AppHost;
import com.alnenia.j5pro.MainActivity;
import com.alnenia.j5pro.R;
import com.alnenia.j5pro.SecondVPN;
import com.alnenia.j5pro.drawer.DrawerLog;
import com.alnenia.j5pro.logs.AppLogManager;
import com.alnenia.j5pro.logs.LogItem;
import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Start and Stop in the floating window drive TunnelManager against real servers on loopback.
 * TLS is the JDK's on both sides, whose server sessions report the SNI that the client sent.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TunnelTest {
    private SshServer sshd;
    private HttpServer web;
    /**
     * Fronts made by front() are collected here so tearDown closes every one, even after a failed
     * assertion.
     */
    private final List<AutoCloseable> fronts = new ArrayList<>();
    private AppHost host;
    private View window;

    @Before
    public void setUp() throws Exception {
        sshd = Loopback.sshServer("user", "pass");
        web = Loopback.httpServer("hello over ssh");
    }

    @After
    public void tearDown() throws Exception {
        // host stays null if no test launched the app; pressing the toggle while CONNECTED
        // disconnects before the servers go away.
        if (host != null && "CONNECTED".equals(SecondVPN.getCurrentVpnStatus())) toggle();
        for (AutoCloseable front : fronts) front.close();
        sshd.stop(true);
        web.stop(0);
    }

    private Loopback.Front front(boolean tls, boolean readsPayload) throws Exception {
        // Each front relays to the SSH server's port unless a CONNECT head names another.
        Loopback.Front front = new Loopback.Front(tls, readsPayload, sshd.getPort());
        fronts.add(front);
        return front;
    }

    private void launchWith(Profile profile) {
        host = new AppHost();
        ProfileManager profiles = new ProfileManager(host.app);
        // The profile is saved and selected before launch, so the window starts with it chosen.
        profiles.saveProfile(profile);
        profiles.setSelectedProfile(profile.getId());
        host.launch();
        // The first floating window AppHost reports holds the toggle and status views the tests
        // press and read.
        window = host.windows().get(0);
    }

    private void toggle() {
        window.findViewById(R.id.toggleButton).performClick();
        // Settling after the click lets queued work and started services run before the next
        // check.
        host.settle();
    }

    private String awaitStatus(String wanted) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds. It returns the window's status text even on
        // timeout, so a failed assertion shows the status actually reached.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!wanted.equals(SecondVPN.getCurrentVpnStatus()) && System.nanoTime() < deadline) {
            Thread.sleep(20);
            host.settle();
        }
        host.settle();
        return ((TextView) window.findViewById(R.id.status)).getText().toString();
    }

    private static String logs() {
        StringBuilder text = new StringBuilder();
        // Joins every entry's text with newlines. Tests pass the result as the assertion message,
        // so a failure prints the whole log.
        for (LogItem item : AppLogManager.getAllLogs()) text.append(item.getString(null)).append('\n');
        return text.toString();
    }

    private static Profile profile(String ssh, String proxy, String sni, String payload, String login,
                                   String mode, boolean direct, boolean afterTls) {
        // Fixed id and name; the trailing flags, empty string and zero fill the fields these tests
        // never vary.
        return new Profile("t", "test", ssh, proxy, sni, payload, login, mode, direct, afterTls, false, false, "", 0);
    }

    /** Connects, checks the window and the proxy on 44355, then disconnects. */
    private void connectUseAndDisconnect() throws Exception {
        toggle();
        assertEquals(logs(), "CONNECTED", awaitStatus("CONNECTED"));
        assertTrue(SecondVPN.isVpnRunning());
        // The app holds a static wake lock only while connected; the same check after the
        // disconnect expects it released.
        assertTrue(MainActivity.wakeLock.isHeld());
        assertTrue(logs().contains("SSH connected"));
        assertEquals("hello over ssh", throughProxy());

        toggle();
        assertEquals("DISCONNECTED", awaitStatus("DISCONNECTED"));
        assertFalse(SecondVPN.isVpnRunning());
        assertFalse(MainActivity.wakeLock.isHeld());
        assertNull(host.service(TunnelManager.class));
        // Binding the proxy port again throws if the tunnel still holds it, so this line proves
        // the port was freed.
        new ServerSocket(TunnelManager.PROXY_PORT, 1, Loopback.LOOPBACK).close();
    }

    /** A plain request with an absolute URI, then a CONNECT, both to the loopback web server. */
    private String throughProxy() throws Exception {
        int webPort = web.getAddress().getPort();
        // The absolute URI makes the proxy forward a plain HTTP request; Connection: close lets
        // readAllBytes end.
        String plain = exchange("GET http://127.0.0.1:" + webPort + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n", null);
        assertTrue(plain, plain.startsWith("HTTP/1.1 200"));
        // CONNECT gets its reply head first, and then the GET is sent through the opened tunnel to
        // the same web server.
        String tunnelled = exchange("CONNECT 127.0.0.1:" + webPort + " HTTP/1.1\r\n\r\n",
                "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
        assertTrue(tunnelled, tunnelled.startsWith("HTTP/1.1 200 Connection established"));
        // Returns only the plain request's body: the text after its first blank line.
        return plain.substring(plain.indexOf("\r\n\r\n") + 4);
    }

    /**
     * If afterHead is given, it waits for the reply head before sending it, as a client does after
     * CONNECT, and returns that head plus everything after. The 15-second timeout makes a stuck
     * proxy fail the test instead of hanging it.
     */
    private static String exchange(String request, String afterHead) throws Exception {
        try (Socket socket = new Socket(Loopback.LOOPBACK, TunnelManager.PROXY_PORT)) {
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            if (afterHead != null) {
                String head = Loopback.readHead(in);
                out.write(afterHead.getBytes(StandardCharsets.ISO_8859_1));
                return head + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void httpDirectSendsThePayloadToTheSshServersFront() throws Exception {
        Loopback.Front front = front(false, true);
        launchWith(profile("127.0.0.1:" + front.port(), "", "", "GET /[port] HTTP/1.1[crlf]Host: [host][cr][lf][crlf]",
                "user:pass", "MODO_HTTP", true, false));
        // the VPN consent is not given yet: Start asks for it, and the tunnel comes up meanwhile
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        connectUseAndDisconnect();
        assertEquals("GET /" + front.port() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", front.heads.get(0));
        // The consent dialog was still started; the shadow application recorded it as the next
        // started activity.
        assertEquals("com.android.vpndialogs.ConfirmDialog", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void httpProxyCarriesTheSshServerAddressInThePayload() throws Exception {
        Loopback.Front proxy = front(false, true);
        launchWith(profile("127.0.0.1:" + sshd.getPort(), "127.0.0.1:" + proxy.port(), "",
                "CONNECT [host_port] HTTP/1.1[crlf][crlf]", "user:pass", "MODO_HTTP", false, false));
        connectUseAndDisconnect();
        // Through a proxy, [host_port] becomes the SSH server's host:port, which the front's
        // CONNECT parsing then dials.
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\n\r\n", proxy.heads.get(0));
        // The proxy's 200 status line is written to the log.
        assertTrue(logs().contains("Reply: HTTP/1.1 200 OK"));
    }

    @Test
    public void tlsUsesTheCustomSniAndSendsThePayloadInside() throws Exception {
        Loopback.Front tls = front(true, true);
        host = null;
        // These preferences are written before launch; the final log check expects the tethering
        // flag to make the proxy listen on all interfaces.
        new AppHost().app.getSharedPreferences("SECONDVPN_PREFS", 0).edit()
                .putBoolean("IS_ENABLE_TETHERING", true).putBoolean("IS_ENABLE_SSH_COMPRESS", false).commit();
        launchWith(profile("127.0.0.1:" + tls.port(), "", "cdn.example.com", "GET / HTTP/1.1[crlf][crlf]",
                "user:pass", "MODO_HTTPS", false, true));
        connectUseAndDisconnect();
        // The recorded SNI is the profile's custom name, not the loopback address actually
        // dialled.
        assertEquals("cdn.example.com", tls.serverNames.get(0));
        // With the payload after TLS, the front reads the payload head from inside the encrypted
        // stream, after the handshake.
        assertEquals("GET / HTTP/1.1\r\n\r\n", tls.heads.get(0));
        assertTrue(logs().contains("Local proxy on all interfaces:44355"));
    }

    @Test
    public void wrongPasswordEndsDisconnectedWithTheReason() throws Exception {
        Loopback.Front front = front(false, true);
        launchWith(profile("127.0.0.1:" + front.port(), "", "", "GET / HTTP/1.1[crlf][crlf]", "user:wrong",
                "MODO_HTTP", true, false));
        toggle();
        assertEquals("DISCONNECTED", awaitStatus("DISCONNECTED"));
        // SSHD rejects the password, and the log carries the failure reason.
        assertTrue(logs(), logs().contains("Connection failed: Auth fail"));
        assertFalse(SecondVPN.isVpnRunning());
    }

    @Test
    public void sessionEndedByTheServerEndsTheTunnelAsAStopDoes() throws Exception {
        Loopback.Front front = front(false, true);
        launchWith(profile("127.0.0.1:" + front.port(), "", "", "GET / HTTP/1.1[crlf][crlf]", "user:pass",
                "MODO_HTTP", true, false));
        toggle();
        assertEquals(logs(), "CONNECTED", awaitStatus("CONNECTED"));
        // Stopping SSHD ends the session from the server side while the tunnel is up.
        sshd.stop(true);
        assertEquals("DISCONNECTED", awaitStatus("DISCONNECTED"));
        // The loss is logged directly before Disconnected. The checks after it expect the same end
        // state a user's Stop leaves, with the button reading Start again.
        assertTrue(logs(), logs().contains("Connection lost\nDisconnected"));
        assertFalse(SecondVPN.isVpnRunning());
        assertFalse(MainActivity.wakeLock.isHeld());
        assertNull(host.service(TunnelManager.class));
        assertEquals(host.app.getString(R.string.start),
                ((TextView) window.findViewById(R.id.toggleButton)).getText().toString());
        new ServerSocket(TunnelManager.PROXY_PORT, 1, Loopback.LOOPBACK).close();
    }

    @Test
    public void unreachableProxyEndsDisconnectedWithTheReason() throws Exception {
        int closedPort;
        // Binds and closes a socket to get a port that is then very likely unused, so connecting
        // to it is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, Loopback.LOOPBACK)) {
            closedPort = probe.getLocalPort();
        }
        launchWith(profile("127.0.0.1:" + sshd.getPort(), "127.0.0.1:" + closedPort, "",
                "CONNECT [host_port] HTTP/1.1[crlf][crlf]", "user:pass", "MODO_HTTP", false, false));
        toggle();
        assertEquals("DISCONNECTED", awaitStatus("DISCONNECTED"));
        assertTrue(logs(), logs().contains("Connection failed: Connection refused"));
    }

    @Test
    public void stopWhileConnectingClosesWithoutAFailure() throws Exception {
        // Accepts but never answers, so the tunnel stays in CONNECTING after sending its payload.
        try (ServerSocket silent = new ServerSocket(0, 1, Loopback.LOOPBACK)) {
            // The timeout makes accept fail the test rather than hang if the tunnel never dials.
            silent.setSoTimeout(15000);
            launchWith(profile("127.0.0.1:" + silent.getLocalPort(), "", "", "GET / HTTP/1.1[crlf][crlf]", "user:pass",
                    "MODO_HTTP", true, false));
            toggle();
            Socket waiting = silent.accept();
            // The log dialog's Clear refreshes the window, which reloads its spinner; the running
            // tunnel's state stays as it is.
            DrawerLog logs = (DrawerLog) host.activity.get().getSupportFragmentManager().findFragmentByTag("logs");
            logs.getDialog().findViewById(R.id.clearLog).performClick();
            host.settle();
            assertEquals("CONNECTING", ((TextView) window.findViewById(R.id.status)).getText().toString());
            // Stop pressed while still connecting.
            toggle();
            assertEquals("DISCONNECTED", awaitStatus("DISCONNECTED"));
            waiting.setSoTimeout(15000);
            // The payload was already sent before Stop. After Stop the tunnel closes its socket,
            // which read reports as -1.
            assertEquals("GET / HTTP/1.1\r\n\r\n", Loopback.readHead(waiting.getInputStream()));
            assertEquals(-1, waiting.getInputStream().read());
            // A short wait lets the connecting thread finish, so a late failure line would be
            // logged before the check.
            Thread.sleep(300);
            host.settle();
            assertFalse(logs(), logs().contains("Connection failed"));
            assertFalse(MainActivity.wakeLock.isHeld());
        }
    }
}
