/*
 * Drives the floating VPN window through Robolectric: each test launches MainActivity through
 * AppHost, takes the first floating window, and clicks views inside it, settling the looper and
 * service delivery after each step. Assertions read the window's text views, the stored
 * preferences, toasts, started activities, notifications and the in-process Firebase database. The
 * click and text helpers need launch to have run first, since window stays null until then.
 */
package com.alnenia.j5pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alnenia.j5pro.firebase.FirebaseManager;
import com.alnenia.j5pro.logs.AppLogManager;
import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;
import com.alnenia.j5pro.security.SecurePreferences;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    /**
     * A fresh host per test resets the shared broadcast manager, so receivers left by earlier
     * tests' windows don't react here.
     */
    private final AppHost host = new AppHost();
    /**
     * Plain preferences from the file the app writes; encrypted values are read through
     * SecurePreferences instead.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE);
    private View window;

    /**
     * Builds an HTTP-mode profile with a fixed payload and credentials; only id, name and server
     * change between calls.
     */
    private static Profile profile(String id, String name, String server) {
        return new Profile(id, name, server, "", "", "GET / HTTP/1.1[crlf][crlf]", "u:p", "MODO_HTTP",
                true, false, false, false, "", 0);
    }

    private void launch() {
        host.launch();
        // The first floating window is taken as the app's; if none is open this throws
        // IndexOutOfBoundsException.
        window = host.windows().get(0);
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        // Settling after the click delivers any service the click started or stopped before the
        // test reads the result.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, so switches are collected in layout order; the settings test picks them by that
     * index.
     */
    private static void collectSwitches(View view, List<Switch> out) {
        if (view instanceof Switch) out.add((Switch) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSwitches(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void menuPagesOpenAndAct() {
        launch();
        // The log is cleared first so the Logs page shows exactly the two lines added here.
        AppLogManager.clearLog();
        AppLogManager.addLog("step one");
        AppLogManager.addLog("step two");
        click(R.id.menuButton);
        // Opening the menu hides the main interface; the back button at the end must bring it
        // back.
        assertEquals(View.GONE, window.findViewById(R.id.mainInterface).getVisibility());

        click(R.id.menuSupport);
        click(R.id.amount1000);
        // The amount card starts a dial intent whose USSD code carries the chosen amount, here
        // 1000.
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("*182*8*1*000000*1000#", dial.getData().getSchemeSpecificPart());

        click(R.id.backButtonSupport);
        click(R.id.menuContact);
        click(R.id.telegramCard1);
        assertEquals("tg://resolve?domain=example_support", shadowOf(host.app).getNextStartedActivity().getDataString());

        click(R.id.backButtonContact);
        click(R.id.menuLogs);
        assertEquals("step one\nstep two", text(R.id.logsText).trim());
        click(R.id.copyLogsButton);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put the displayed log text on the clipboard unchanged.
        assertEquals(text(R.id.logsText), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.backButtonLogs);
        click(R.id.menuInfo);
        // With no tunnel started, the stats page shows the disconnected state and zero bytes
        // downloaded.
        assertEquals("DISCONNECTED", text(R.id.statsStatus));
        assertEquals("0 B", text(R.id.statsDownload));

        click(R.id.backButtonInfo);
        click(R.id.backButton);
        assertEquals(View.VISIBLE, window.findViewById(R.id.mainInterface).getVisibility());
    }

    @Test
    public void settingsSwitchesPersistAndTetheringShowsItsPort() {
        launch();
        click(R.id.menuButton);
        click(R.id.menuSettings);
        List<Switch> switches = new ArrayList<>();
        collectSwitches(window, switches);
        // The settings page must hold exactly seven switches; index 2 goes with SSH compression
        // and index 4 with tethering.
        assertEquals(7, switches.size());
        assertTrue(switches.get(2).isChecked());
        switches.get(2).performClick();
        // The default given is the opposite of the expected value, so a missing key fails the
        // check just like an unwritten one.
        assertFalse(prefs.getBoolean("IS_ENABLE_SSH_COMPRESS", true));
        assertFalse(switches.get(4).isChecked());
        switches.get(4).performClick();
        assertTrue(prefs.getBoolean("IS_ENABLE_TETHERING", false));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("VPN Tethering enabled"));

        // the main screen's panel, as the window builds it
        host.service(FloatingVpnWindow.class).close(wei.mark.standout.StandOutWindow.DEFAULT_ID);
        // Closing and settling before relaunching makes the window rebuild its panel from the
        // saved tethering setting.
        host.settle();
        launch();
        assertEquals(View.VISIBLE, window.findViewById(R.id.tetheringInfoLayout).getVisibility());
        // 44355 is the port the panel shows once tethering is on.
        assertEquals("44355", text(R.id.tetheringPortText));
    }

    @Test
    public void minimizeRestoreFromNotificationAndClose() throws Exception {
        launch();
        click(R.id.minimizeButton);
        // Minimizing takes the window off the screen but posts a notification to bring it back.
        assertTrue(host.windows().isEmpty());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification hidden = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The restore notification is found by its text; if none matches, hidden stays null
            // and send throws NullPointerException.
            if ("Tap to restore".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) hidden = n;
        }
        // The content intent starts the service again, and settling delivers it so the window
        // reappears.
        hidden.contentIntent.send();
        host.settle();
        assertEquals(1, host.windows().size());

        click(R.id.closeButton);
        assertTrue(host.windows().isEmpty());
        // After closing, the host has destroyed the service, so no instance is returned.
        assertNull(host.service(FloatingVpnWindow.class));
    }

    @Test
    public void portugueseConnectedBroadcastShowsConnected() {
        launch();
        // The status arrives in Portuguese; the window must still treat it as connected and show
        // the English status and the stop label.
        host.app.sendBroadcast(new Intent("com.monaflix.proj5.VPN_STATUS_UPDATE").setPackage(host.app.getPackageName())
                .putExtra("vpn_status", "CONECTADO").putExtra("vpn_running", true));
        host.settle();
        assertEquals("✅ VPN Connected Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("CONNECTED", text(R.id.status));
        assertEquals(host.app.getString(R.string.stop), text(R.id.toggleButton));
    }

    @Test
    public void staleStateIsResetWhenTheWindowOpens() {
        SecondVPN.refreshPreferences(host.app);
        SecondVPN.setVpnRunning(true);
        SecondVPN.setCurrentVpnStatus("CONNECTED");
        launch();
        // Launch must clear the running flag and status set beforehand, both in the shared state
        // and on screen.
        assertFalse(SecondVPN.isVpnRunning());
        assertEquals("DISCONNECTED", SecondVPN.getCurrentVpnStatus());
        assertEquals("DISCONNECTED", text(R.id.status));
    }

    @Test
    public void mainUpdateAndThePollReadTheState() {
        launch();
        SecondVPN.setCurrentVpnStatus("CONNECTING");
        // updateMainViews pushes the current status to the window; settling delivers it before the
        // read.
        MainActivity.updateMainViews(host.app);
        host.settle();
        assertEquals("CONNECTING", text(R.id.status));

        SecondVPN.setCurrentVpnStatus("CONNECTED");
        // No update call this time: advancing two seconds lets the window's periodic poll pick up
        // CONNECTED.
        host.advance(2000);
        assertEquals("CONNECTED", text(R.id.status));
    }

    @Test
    public void spinnerAppliesTheProfileAndIsRefusedWhileRunning() {
        ProfileManager profiles = new ProfileManager(host.app);
        profiles.saveProfile(profile("a", "Alpha", "alpha.example:22"));
        profiles.saveProfile(profile("b", "Beta", "beta.example:2222"));
        launch();
        Spinner spinner = window.findViewById(R.id.configSpinner);
        // With two saved profiles the positions are 0 and 1, so 1 minus the current one picks the
        // other.
        int other = 1 - spinner.getSelectedItemPosition();
        String otherName = (String) spinner.getItemAtPosition(other);

        // The listener is called directly, as a user selection would reach it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, other, other);
        assertEquals(otherName, profiles.getSelectedProfile().getName());
        // The chosen profile's server goes to the encrypted preferences and its mode to the plain
        // ones.
        assertEquals(profiles.getSelectedProfile().getSshServerDomain(),
                new SecurePreferences(host.app, "SECONDVPN_PREFS").getEncryptedString("SSH_SERVER_DOMAIN", null));
        assertEquals("MODO_HTTP", prefs.getString("CONNECTION_MODE", null));

        // Refused while running: nothing is applied, and the spinner goes back to the stored profile.
        SecondVPN.setVpnRunning(true);
        // 1 - other points back at the first profile, and with the VPN running this selection must
        // be refused.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1 - other, 1 - other);
        host.settle();
        assertEquals(otherName, profiles.getSelectedProfile().getName());
        assertEquals(otherName, spinner.getSelectedItem());
        assertEquals(host.app.getString(R.string.only_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutAProfileIsRefused() {
        launch();
        click(R.id.toggleButton);
        assertEquals("Please select a profile first", ShadowToast.getTextOfLatestToast());
        // A refused start creates no tunnel service.
        assertNull(host.service(com.alnenia.j5pro.service.TunnelManager.class));
        assertEquals("DISCONNECTED", text(R.id.status));
    }

    @Test
    public void analyticsCountsActiveUsersAndConnections() {
        // Both roots are removed so counts from earlier tests don't add to these.
        FirebaseDatabase.getInstance().getReference().child("active_users").removeValue();
        FirebaseDatabase.getInstance().getReference().child("vpn_stats").removeValue();
        FirebaseManager firebase = FirebaseManager.getInstance(host.app);
        firebase.setUserActive();
        host.settle();
        assertEquals(1L, value("active_users/count"));
        assertEquals("online", value("active_users/users/" + firebase.getUserId() + "/status"));

        // One connect then two disconnects: currently_connected ends at 0 and doesn't go below it,
        // while today's total counts the single connect.
        firebase.updateVpnStatus(true);
        host.settle();
        firebase.updateVpnStatus(false);
        host.settle();
        firebase.updateVpnStatus(false);
        host.settle();
        assertEquals(0L, value("vpn_stats/currently_connected"));
        assertEquals(1L, value("vpn_stats/total_connections_today"));

        firebase.setUserInactive();
        host.settle();
        // The second inactive call must not push the count below zero.
        firebase.setUserInactive();
        host.settle();
        assertEquals(0L, value("active_users/count"));
        assertNull(value("active_users/users/" + firebase.getUserId()));

        // updates in flight together, as from several clients, all count
        firebase.setUserActive();
        firebase.setUserActive();
        firebase.updateVpnStatus(true);
        firebase.updateVpnStatus(true);
        firebase.updateVpnStatus(false);
        firebase.updateTotalUsersToday();
        firebase.updateTotalUsersToday();
        host.settle();
        // Tracing the burst: two actives give 2, two connects and a disconnect leave 1 connected
        // and raise today's connections from 1 to 3, and two user-today updates give 2.
        assertEquals(2L, value("active_users/count"));
        assertEquals(1L, value("vpn_stats/currently_connected"));
        assertEquals(3L, value("vpn_stats/total_connections_today"));
        assertEquals(2L, value("vpn_stats/total_users_today"));
    }

    /**
     * A one-shot get whose success listener fills the array during settle; the result is null if
     * the path is absent or the read hasn't finished by then.
     */
    private Object value(String path) {
        Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).get().addOnSuccessListener(s -> out[0] = s.getValue());
        host.settle();
        return out[0];
    }
}
