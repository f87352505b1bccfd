/*
 * Checks the launch path end to end: with one profile saved and VPN consent still needed,
 * launching MainActivity asks for consent and lists the profile. It also starts the floating
 * window service, whose window shows that profile selected, a disconnected status and the start
 * label.
 */
package com.alnenia.j5pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherListsProfilesAndOpensTheFloatingWindow() {
        AppHost host = new AppHost();
        new ProfileManager(host.app).saveProfile(new Profile("p1", "Home", "ssh.example:22", "", "",
                "GET / HTTP/1.1[crlf][crlf]", "u:p", "MODO_HTTP", true, false, false, false, "", 0));
        // A non-null prepare result means consent hasn't been given, so the activity is expected
        // to start this intent.
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        MainActivity activity = host.launch();
        assertEquals("test.VPN_CONSENT", shadowOf(activity).getNextStartedActivity().getAction());

        RecyclerView list = activity.findViewById(R.id.profile_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // The service exists only if AppHost delivered its start intent while launch settled.
        assertNotNull(host.service(FloatingVpnWindow.class));
        assertEquals(1, host.windows().size());
        View window = host.windows().get(0);
        Spinner spinner = window.findViewById(R.id.configSpinner);
        assertEquals("Home", spinner.getSelectedItem());
        assertEquals("DISCONNECTED", ((TextView) window.findViewById(R.id.status)).getText().toString());
        assertEquals(activity.getString(R.string.start), ((Button) window.findViewById(R.id.toggleButton)).getText().toString());
    }
}
