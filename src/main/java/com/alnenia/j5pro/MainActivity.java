package com.alnenia.j5pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.drawer.DrawerLog;
import com.alnenia.j5pro.firebase.FirebaseManager;
import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileAdapter;
import com.alnenia.j5pro.profile.ProfileManager;

import java.util.UUID;

import wei.mark.standout.StandOutWindow;

/**
 * The launcher: lists the profiles (add, edit, delete, select) and opens the floating window,
 * which starts and stops the tunnel.
 */
public class MainActivity extends AppCompatActivity implements ProfileAdapter.OnProfileActionListener {
    // Set by FloatingVpnWindow before it starts TunnelManager, which holds the wake lock while
    // connected.
    public static Context sContext;
    public static PowerManager.WakeLock wakeLock;

    private ProfileManager profileManager;
    private ProfileAdapter profileAdapter;

    /** Asks the floating window to refresh itself. */
    public static void updateMainViews(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainUpdate"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        profileManager = new ProfileManager(this);
        RecyclerView list = findViewById(R.id.profile_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        profileAdapter = new ProfileAdapter(this, profileManager.getAllProfiles(),
                profileManager.getSelectedProfileId(), this);
        list.setAdapter(profileAdapter);
        findViewById(R.id.add_profile).setOnClickListener(v -> showProfileDialog(null));

        // Once per launch, not again when the activity is recreated.
        if (savedInstanceState == null) {
            FirebaseManager firebaseManager = FirebaseManager.getInstance(this);
            firebaseManager.logAppOpened();
            firebaseManager.setUserActive();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
            // TunnelManager's VPN interface comes up only once the user has given this consent.
            Intent vpnConsent = VpnService.prepare(this);
            if (vpnConsent != null) {
                startActivity(vpnConsent);
            }
            if (getSharedPreferences("SECONDVPN_PREFS", MODE_PRIVATE).getBoolean("IS_SHOW_LOGS", true)) {
                new DrawerLog().show(getSupportFragmentManager(), "logs");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating window's spinner may have changed the selection meanwhile.
        updateProfiles();
        // Showing a window that is already shown does nothing, so this only opens it the first
        // time, or once the overlay permission has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            StandOutWindow.show(this, FloatingVpnWindow.class, StandOutWindow.DEFAULT_ID);
        }
    }

    private void updateProfiles() {
        profileAdapter.updateProfiles(profileManager.getAllProfiles(), profileManager.getSelectedProfileId());
    }

    @Override
    public void onProfileSelected(Profile profile) {
        if (SecondVPN.isVpnRunning()) {
            Toast.makeText(this, R.string.only_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        profileManager.setSelectedProfile(profile.getId());
        profileManager.applyProfileToSettings(profile);
        updateProfiles();
        updateMainViews(this);
    }

    @Override
    public void onEditProfile(Profile profile) {
        showProfileDialog(profile);
    }

    @Override
    public void onDeleteProfile(Profile profile) {
        profileManager.deleteProfile(profile.getId());
        updateProfiles();
        updateMainViews(this);
    }

    /** One dialog for a new profile (null) and for editing one. */
    private void showProfileDialog(Profile existing) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null);
        EditText name = view.findViewById(R.id.profile_name_input);
        EditText sshServer = view.findViewById(R.id.ssh_server_input);
        EditText proxy = view.findViewById(R.id.proxy_server_input);
        EditText sni = view.findViewById(R.id.sni_input);
        EditText payload = view.findViewById(R.id.payload_input);
        EditText userPass = view.findViewById(R.id.user_pass_input);
        RadioGroup mode = view.findViewById(R.id.connection_mode_group);
        CheckBox direct = view.findViewById(R.id.direct_mode);
        CheckBox payloadAfterTls = view.findViewById(R.id.payload_after_tls);

        if (existing != null) {
            name.setText(existing.getName());
            sshServer.setText(existing.getSshServerDomain());
            proxy.setText(existing.getProxyIpDomain());
            sni.setText(existing.getCustomSni());
            payload.setText(existing.getPayloadKey());
            userPass.setText(existing.getUsuarioAndPass());
            mode.check("MODO_HTTPS".equals(existing.getConnectionMode()) ? R.id.modo_https : R.id.modo_http);
            direct.setChecked(existing.isHttpDirect());
            payloadAfterTls.setChecked(existing.isPayloadAfterTls());
        }

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.save_button).setOnClickListener(v -> {
            Profile profile = new Profile(
                    existing != null ? existing.getId() : UUID.randomUUID().toString(),
                    name.getText().toString().trim(),
                    sshServer.getText().toString().trim(),
                    proxy.getText().toString().trim(),
                    sni.getText().toString().trim(),
                    payload.getText().toString(),
                    userPass.getText().toString().trim(),
                    mode.getCheckedRadioButtonId() == R.id.modo_https ? "MODO_HTTPS" : "MODO_HTTP",
                    direct.isChecked(),
                    payloadAfterTls.isChecked(),
                    existing != null && existing.isCustomFileLocked(),
                    existing != null && existing.isLockLoginEdit(),
                    existing != null ? existing.getConfigMsg() : "",
                    existing != null ? existing.getValidadeDateMillis() : 0);
            try {
                profileManager.saveProfile(profile);
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.empty_configs, Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            updateProfiles();
            updateMainViews(this);
        });
        dialog.show();
    }
}
