/*
 * Tests the profile list in MainActivity and its link to the floating window. Profiles are added
 * and edited through dialogs, selected and deleted from RecyclerView cards, then checked against
 * ProfileManager, the preferences and the window's spinner. Cards are reached by forcing a 320 by
 * 480 layout of the list, and taps are sent as touch events so they pass through the card's own
 * handling.
 */
package com.alnenia.j5pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private RecyclerView list;

    private void launch() {
        // IS_SHOW_LOGS is stored false before launch; commit writes it synchronously so the
        // activity reads the new value.
        host.app.getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE).edit().putBoolean("IS_SHOW_LOGS", false).commit();
        activity = host.launch();
        list = activity.findViewById(R.id.profile_recycler_view);
    }

    private View card(int position) {
        // Without a forced measure and layout the list has no size and binds no view holders, so
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View card(String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Matches on the name text and lays out the list again for the match; returns null
            // when no card has that name.
            if (name.contentEquals(((TextView) card(i).findViewById(R.id.profile_name)).getText())) return card(i);
        }
        return null;
    }

    /** A finger's tap on the middle of view, given to the card that holds it. */
    private void tap(View card, View view) {
        // Starts at the view's centre and adds each ancestor's offset up to the card, e.g. a 40x20
        // chip at left 10, top 30 in a row at left 5, top 0 gives x 20+10+5 = 35, y 10+30 = 40.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (View v = view; v != card; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // A down at time 0 and an up 50 ms later at the same point make a short tap on that spot.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Adds a TLS profile through the add button's dialog, which it returns. */
    private Dialog addTlsProfile(String name, boolean payloadAfterTls) {
        // The newest dialog is read right after the click, so the click must open one first.
        activity.findViewById(R.id.add_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.profile_name_input, name);
        type(dialog, R.id.ssh_server_input, "ssh.example:22");
        type(dialog, R.id.sni_input, "cdn.example");
        type(dialog, R.id.user_pass_input, "u:p");
        dialog.findViewById(R.id.modo_https).performClick();
        if (payloadAfterTls) {
            dialog.findViewById(R.id.payload_after_tls).performClick();
            type(dialog, R.id.payload_input, "GET / HTTP/1.1[crlf][crlf]");
        }
        dialog.findViewById(R.id.save_button).performClick();
        host.settle();
        return dialog;
    }

    @Test
    public void addEditAndDeleteThroughTheDialogAndTheCard() {
        launch();
        Dialog dialog = addTlsProfile("Office", false);
        // A complete profile closes the dialog on save.
        assertTrue(!dialog.isShowing());
        assertEquals(1, list.getAdapter().getItemCount());
        View card = card(0);
        assertEquals("Office", ((TextView) card.findViewById(R.id.profile_name)).getText().toString());
        // Without a payload after TLS, the card labels the mode TLS and the extra chip SNI.
        assertEquals("TLS", ((Chip) card.findViewById(R.id.tv_mode)).getText().toString());
        assertEquals("SNI", ((Chip) card.findViewById(R.id.tv_extra)).getText().toString());
        // The id is kept to prove the edit changes this profile rather than adding another.
        String id = new ProfileManager(host.app).getAllProfiles().get(0).getId();

        card.findViewById(R.id.iv_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog is filled from the stored profile.
        assertEquals("cdn.example", ((EditText) edit.findViewById(R.id.sni_input)).getText().toString());
        type(edit, R.id.profile_name_input, "Office 2");
        edit.findViewById(R.id.payload_after_tls).performClick();
        type(edit, R.id.payload_input, "GET / HTTP/1.1[crlf][crlf]");
        edit.findViewById(R.id.save_button).performClick();
        host.settle();
        Profile saved = new ProfileManager(host.app).getAllProfiles().get(0);
        assertEquals(id, saved.getId());
        assertEquals("Office 2", saved.getName());
        // Turning on payload after TLS changes the extra chip's label.
        assertEquals("Payload→TLS", ((Chip) card(0).findViewById(R.id.tv_extra)).getText().toString());

        card(0).findViewById(R.id.iv_delete).performClick();
        host.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new ProfileManager(host.app).getAllProfiles().isEmpty());
    }

    @Test
    public void incompleteProfileIsRefusedWithAMessage() {
        launch();
        activity.findViewById(R.id.add_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.profile_name_input, "No server");
        // HTTP through a proxy needs the server, the proxy and the payload
        type(dialog, R.id.ssh_server_input, "ssh.example:22");
        dialog.findViewById(R.id.save_button).performClick();
        host.settle();
        // A refused save keeps the dialog open and stores nothing.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.empty_configs), ShadowToast.getTextOfLatestToast());
        assertTrue(new ProfileManager(host.app).getAllProfiles().isEmpty());
    }

    @Test
    public void selectingACardAppliesItUnlessTheVpnRuns() {
        new ProfileManager(host.app).saveProfile(new Profile("p", "Home", "home.example:22", "proxy.example:8080", "",
                "CONNECT [host_port] HTTP/1.1[crlf][crlf]", "u:p", "MODO_HTTP", false, false, false, false, "", 0));
        launch();
        // The selection is removed after launch so the card clicks start with no profile selected.
        host.app.getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE).edit().remove("SELECTED_PROFILE_ID").commit();

        SecondVPN.setVpnRunning(true);
        card(0).performClick();
        assertEquals(activity.getString(R.string.only_disconnected), ShadowToast.getTextOfLatestToast());
        // The refused click leaves no selected id.
        assertNull(new ProfileManager(host.app).getSelectedProfileId());

        SecondVPN.setVpnRunning(false);
        card(0).performClick();
        assertEquals("p", new ProfileManager(host.app).getSelectedProfileId());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.selection_indicator).getVisibility());
        // Selecting applies the profile: its proxy lands in the encrypted preferences.
        assertEquals("proxy.example:8080", new com.alnenia.j5pro.security.SecurePreferences(host.app, "SECONDVPN_PREFS")
                .getEncryptedString("PROXY_IP_DOMAIN", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the chips
    public void theCardsAndTheOpenWindowShowTheSameProfilesAndSelection() {
        new ProfileManager(host.app).saveProfile(new Profile("h", "Home", "home.example:22", "", "",
                "GET / HTTP/1.1[crlf][crlf]", "u:p", "MODO_HTTP", true, false, false, false, "", 0));
        launch();
        // The spinner of the window opened at launch, which must follow profiles added in the
        // activity.
        Spinner spinner = host.windows().get(0).findViewById(R.id.configSpinner);

        addTlsProfile("Office", true);
        // Adding in the activity updates the open window's spinner to two entries.
        assertEquals(2, spinner.getCount());

        // A tap on a chip selects its card, here and in the window; with the ✔ shown the chip gets
        // the width it needs.
        tap(card("Office"), card("Office").findViewById(R.id.tv_extra));
        assertEquals("Office", new ProfileManager(host.app).getSelectedProfile().getName());
        assertEquals("Office", spinner.getSelectedItem());
        View extra = card("Office").findViewById(R.id.tv_extra);
        // Remeasuring with no limit gives the width the text needs; the laid-out width must equal
        // it.
        int shown = extra.getWidth();
        extra.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(extra.getMeasuredWidth(), shown);

        // Chosen in the window: the card shows it when the screen comes back to the front.
        host.activity.pause();
        // The item is found by label, so the order of Home and Office in the spinner doesn't
        // matter.
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Home".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        host.settle();
        host.activity.resume();
        assertEquals(View.VISIBLE, card("Home").findViewById(R.id.selection_indicator).getVisibility());
        assertEquals(View.GONE, card("Office").findViewById(R.id.selection_indicator).getVisibility());

        // Deleting the selected Home profile leaves one entry, and the window falls back to
        // Office.
        card("Home").findViewById(R.id.iv_delete).performClick();
        host.settle();
        assertEquals(1, spinner.getCount());
        assertEquals("Office", spinner.getSelectedItem());
    }
}
