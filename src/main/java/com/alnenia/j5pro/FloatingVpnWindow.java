/*
 * Runs a draggable floating window, built on the StandOut library, where the user picks a
 * connection profile, starts or stops the TunnelManager service, and watches its status, traffic
 * counters and tethering proxy address. createAndAttachView first corrects stale stored state,
 * then builds the views, fills the profile list, wires the buttons and registers receivers, the
 * last of which starts a two-second refresh loop. Status has two sources: broadcasts from the
 * service, held in the broadcast* fields, and the values stored through SecondVPN. Each refresh
 * prefers a broadcast younger than five seconds and otherwise reads the stored values. The menu
 * pages all swap their content into one container; the settings page is built in code and writes
 * its switches to the same preference file. onDestroy cancels the timers and queued delayed tasks
 * and unregisters the receivers.
 */
package com.alnenia.j5pro;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnenia.j5pro.firebase.FirebaseManager;
import com.alnenia.j5pro.logs.AppLogManager;
import com.alnenia.j5pro.logs.LogItem;
import com.alnenia.j5pro.profile.Profile;
import com.alnenia.j5pro.profile.ProfileManager;
import com.alnenia.j5pro.service.TunnelManager;
import com.alnenia.j5pro.tunnel.TunnelUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * The fields hold the views of the window last created, whose id is kept in windowId, together
 * with the timers and receivers that onDestroy tears down.
 */
public class FloatingVpnWindow extends StandOutWindow {
    private static final String TAG = "FloatingVpnWindow";
    
    // UI Elements
    private View mainInterface;
    /**
     * Host for the menu pages. Each page method empties it before adding its own view, so it holds
     * one page at a time while mainInterface is hidden.
     */
    private FrameLayout menuContainer;
    private Spinner configSpinner;
    private Button toggleButton;
    private TextView statusText;
    private TextView downloadData;
    private TextView uploadData;
    private LinearLayout dataUsageLayout;
    private LinearLayout tetheringInfoLayout;
    private TextView tetheringIpText;
    private TextView tetheringPortText;
    private TextView proxyConfigText;
    private ImageView menuButton;
    private ImageView minimizeButton;
    private ImageView closeButton;
    
    // Settings page tethering info elements
    private LinearLayout settingsTetheringInfoBox;
    /**
     * Set only once the settings page is built, and left pointing at that page's views after the
     * page is replaced. updateSettingsTetheringInfo returns early while they are null.
     */
    private TextView settingsTetheringIpText;
    private TextView settingsTetheringPortText;
    
    // Data
    private List<Profile> profiles = new ArrayList<>();
    /**
     * Created in createAndAttachView. It holds the stored profile list and the selection that the
     * spinner and startVpnService read.
     */
    private ProfileManager profileManager;
    /**
     * The id given to createAndAttachView. The minimize and close buttons, and every page's
     * minimize button, pass it back to hide and close.
     */
    private int windowId = 0;
    /**
     * Created in startVpnService only when SecondVPN reports the wake-lock setting on, and shared
     * through MainActivity.wakeLock. onDestroy releases it only if it is held at that point.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Handle to the SECONDVPN_PREFS file. The settings switches write here, and
     * updateUIBasedOnVpnStatus later swaps it for SecondVPN.app_prefs, which is opened on the same
     * file.
     */
    private SharedPreferences app_prefs;
    private FirebaseManager firebaseManager;
    
    // Data usage tracking
    private long startRxBytes = 0;
    /**
     * Baselines for the traffic counters. startDataUsageTracking resets both, and updateDataUsage
     * and updateStatisticsView report current totals minus these values.
     */
    private long startTxBytes = 0;
    /**
     * This handler and the status handler both run on the main thread, so their runnables may
     * touch views directly.
     */
    private Handler dataUsageHandler = new Handler(Looper.getMainLooper());
    private Runnable dataUsageRunnable;
    private static final long DATA_USAGE_UPDATE_INTERVAL = 2000;
    
    // Status receiver
    private BroadcastReceiver updateViewsReceiver;
    /**
     * Registered with the Context rather than the local manager, so it receives the status and log
     * actions sent through the normal broadcast path.
     */
    private BroadcastReceiver vpnStatusReceiver;
    private BroadcastReceiver networkReceiver;
    /**
     * The last status, after Spanish words are mapped to English, for which updateStatusDisplay
     * showed a toast. Because it starts at DISCONNECTED, a first DISCONNECTED shows no toast.
     */
    private String lastVpnStatus = "DISCONNECTED";
    /**
     * Together with the next two fields, a short-lived override of the stored state. Whatever sets
     * these also stamps broadcastTimestamp, and updateUIBasedOnVpnStatus uses them only while the
     * status is non-null and younger than BROADCAST_TRUST_DURATION.
     */
    private String broadcastStatus = null;
    private boolean broadcastIsRunning = false;
    private long broadcastTimestamp = 0;
    /**
     * Trust window in milliseconds. With the two-second refresh, a value stamped at t = 0 is used
     * by the passes near 0, 2000 and 4000 ms; the pass near 6000 ms reads the stored values again.
     */
    private static final long BROADCAST_TRUST_DURATION = 5000;
    /**
     * Wall-clock start of the session started from this window, where 0 means none. stopVpnService
     * logs a duration only when this is non-zero, then clears it.
     */
    private long vpnConnectTime = 0;
    /**
     * Connectivity seen by the previous network broadcast, so the receiver can tell a change from
     * a repeat.
     */
    private boolean wasNetworkAvailable = true;
    
    /**
     * Carries the one-shot delayed checks of validateAndResetVpnState and stopVpnService.
     * onDestroy removes everything still queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // Status update interval
    private Handler statusUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling refresh created in startStatusUpdates. It keeps posting itself until
     * stopStatusUpdates removes it.
     */
    private Runnable statusUpdateRunnable;
    private static final long STATUS_UPDATE_INTERVAL = 2000;
    
    // Track last known VPN state to detect changes
    private boolean lastVpnRunningState = false;

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * Every window id gets the same title, the app name.
     */
    @Override
    public String getTitle(int id) {
        return getAppName();
    }

    /**
     * The steps run in a fixed order. Stored state is corrected before any view reads it, and
     * views are looked up before the spinner and listeners use them. The final
     * updateUIBasedOnVpnStatus paints the state at once instead of waiting for the first loop
     * pass.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        // Recorded first so the button handlers wired below refer to this window.
        windowId = id;
        firebaseManager = FirebaseManager.getInstance(this);
        app_prefs = getSharedPreferences("SECONDVPN_PREFS", Context.MODE_PRIVATE);
        
        // Validate and clean up stale VPN state
        validateAndResetVpnState();
        
        profileManager = new ProfileManager(this);
        
        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate adds the layout to frame and returns frame itself. view
        // is therefore the frame, and the lookups in initializeViews search the inflated tree
        // beneath it.
        View view = inflater.inflate(R.layout.floating_vpn_window, frame, true);
        
        initializeViews(view);
        setupConfigSpinner();
        setupButtonListeners();
        // Registers the receivers and also starts the two-second refresh loop. Its first pass is
        // only queued, so it runs after this method returns.
        registerBroadcastReceivers();
        updateUIBasedOnVpnStatus();
    }

    /**
     * Check if TunnelManager service is actually running
     */
    private boolean isVpnServiceActuallyRunning() {
        // Compares each running service's class name with TunnelManager's fully qualified name.
        // From Android 8.0, getRunningServices reports only the caller's own services, which still
        // covers TunnelManager since it belongs to this app. If no match is found the result is
        // false, which validateAndResetVpnState treats as a stopped service.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        
        // Integer.MAX_VALUE asks for the whole list, so a limit cannot cut off the match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TunnelManager.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "TunnelManager service IS running");
                return true;
            }
        }
        Log.d(TAG, "TunnelManager service is NOT running");
        return false;
    }

    /**
     * Validates the stored VPN state and resets it if stale
     */
    private void validateAndResetVpnState() {
        // Compares the stored running flag and status with whether TunnelManager is alive, and
        // picks one of four cases: stored running with no service, a stored in-progress status
        // with no service, a live service still showing a starting status, or a live service with
        // any other status. Example: stored running is true, status CONNECTED and no service is
        // found, so the first case rewrites both to stopped and seeds the override with
        // DISCONNECTED.
        SecondVPN.refreshPreferences(this);
        
        boolean prefsRunning = SecondVPN.isVpnRunning();
        String prefsStatus = SecondVPN.getCurrentVpnStatus();
        boolean serviceRunning = isVpnServiceActuallyRunning();
        
        Log.d(TAG, "validateAndResetVpnState: prefsRunning=" + prefsRunning + 
              ", prefsStatus=" + prefsStatus + ", serviceRunning=" + serviceRunning);
        
        // Each reset also stamps the broadcast override, so the next five seconds of refreshes
        // show DISCONNECTED without reading the stored values.
        if (prefsRunning && !serviceRunning) {
            Log.w(TAG, "STALE STATE DETECTED: Prefs say running but service is not. Resetting to DISCONNECTED.");
            SecondVPN.setVpnRunning(false);
            SecondVPN.setCurrentVpnStatus("DISCONNECTED");
            broadcastStatus = "DISCONNECTED";
            broadcastIsRunning = false;
            broadcastTimestamp = System.currentTimeMillis();
            return;
        }
        
        // Catches a status left at a connecting or connected value, in English or Spanish, while
        // the running flag is false. With no service alive, neither value can be current.
        if (!serviceRunning && ("CONNECTING".equals(prefsStatus) || "CONNECTED".equals(prefsStatus) ||
            "CONECTANDO".equals(prefsStatus) || "CONECTADO".equals(prefsStatus))) {
            Log.w(TAG, "STALE STATUS DETECTED: Status=" + prefsStatus + " but service is not running. Resetting.");
            SecondVPN.setVpnRunning(false);
            SecondVPN.setCurrentVpnStatus("DISCONNECTED");
            broadcastStatus = "DISCONNECTED";
            broadcastIsRunning = false;
            broadcastTimestamp = System.currentTimeMillis();
            return;
        }
        
        // If service is running but status shows CONNECTING, give it a chance to update
        if (serviceRunning && ("CONNECTING".equals(prefsStatus) || "CONECTANDO".equals(prefsStatus) || 
            "GETTING STARTED".equals(prefsStatus))) {
            // Only this case gets a second look, since the service may already be connected while
            // the stored status has not caught up.
            Log.d(TAG, "Service running with CONNECTING status - service probably connected. Broadcasting status request.");
            
            // Store the current status but with a timestamp so we can refresh
            broadcastStatus = prefsStatus;
            // Seeds the override with the starting status for the five-second trust window. The
            // check queued below replaces it if CONNECTED is stored by then.
            broadcastIsRunning = true;
            broadcastTimestamp = System.currentTimeMillis();
            
            // Schedule a check in 500ms to see if status changed
            mainHandler.postDelayed(() -> {
                // Runs 500 ms later on the main thread. Only a stored CONNECTED or CONECTADO
                // changes anything; any other value lets the override expire, so later refreshes
                // fall back to stored values.
                SecondVPN.refreshPreferences(this);
                String freshStatus = SecondVPN.getCurrentVpnStatus();
                Log.d(TAG, "Fresh status after delay: " + freshStatus);
                
                // If the status changed to CONNECTED, update the UI
                if ("CONNECTED".equals(freshStatus) || "CONECTADO".equals(freshStatus)) {
                    // Stores the English word even when the stored value was Spanish, so the
                    // override matches the checks in updateUIBasedOnVpnStatus.
                    broadcastStatus = "CONNECTED";
                    broadcastIsRunning = true;
                    broadcastTimestamp = System.currentTimeMillis();
                    updateUIBasedOnVpnStatus();
                }
            }, 500);
        } else if (serviceRunning) {
            // Service is running and status is stable
            broadcastStatus = prefsStatus;
            // For a live service with a settled status, the stored pair is copied as-is into the
            // override.
            broadcastIsRunning = prefsRunning;
            broadcastTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Looks up every view the main layout must provide. Each id has to exist in
     * floating_vpn_window, because most later uses call these fields without a null check.
     */
    private void initializeViews(View view) {
        mainInterface = view.findViewById(R.id.mainInterface);
        menuContainer = view.findViewById(R.id.menuContainer);
        configSpinner = view.findViewById(R.id.configSpinner);
        toggleButton = view.findViewById(R.id.toggleButton);
        statusText = view.findViewById(R.id.status);
        downloadData = view.findViewById(R.id.downloadData);
        uploadData = view.findViewById(R.id.uploadData);
        dataUsageLayout = view.findViewById(R.id.dataUsageLayout);
        tetheringInfoLayout = view.findViewById(R.id.tetheringInfoLayout);
        tetheringIpText = view.findViewById(R.id.tetheringIpText);
        tetheringPortText = view.findViewById(R.id.tetheringPortText);
        proxyConfigText = view.findViewById(R.id.proxyConfigText);
        menuButton = view.findViewById(R.id.menuButton);
        minimizeButton = view.findViewById(R.id.minimizeButton);
        closeButton = view.findViewById(R.id.closeButton);
    }

    /**
     * Rebuilds the list on each call, including on every MainUpdate broadcast. The adapter holds
     * names in the same order as profiles, so a spinner position is also an index into profiles.
     * The stored selection is matched by id; if it no longer exists, the spinner stays at its
     * default position and nothing is stored. If nothing is stored at all, the first profile is
     * stored and applied, and an empty list leaves both empty.
     */
    private void setupConfigSpinner() {
        profiles = profileManager.getAllProfiles();
        List<String> profileNames = new ArrayList<>();
        
        for (Profile profile : profiles) {
            profileNames.add(profile.getName());
        }
        
        // A new adapter on each call keeps the names in step with the freshly fetched profiles.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_item,
            profileNames
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configSpinner.setAdapter(adapter);
        
        Profile selectedProfile = profileManager.getSelectedProfile();
        if (selectedProfile != null) {
            int selectedIndex = -1;
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).getId().equals(selectedProfile.getId())) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex >= 0) {
                configSpinner.setSelection(selectedIndex);
            }
        } else if (!profiles.isEmpty()) {
            // Besides the visual selection, storing and applying the first profile lets
            // startVpnService find a selected profile when none was stored.
            configSpinner.setSelection(0);
            profileManager.setSelectedProfile(profiles.get(0).getId());
            profileManager.applyProfileToSettings(profiles.get(0));
        }
        
        // Selection changes are accepted only while the VPN is not flagged running. Otherwise the
        // spinner is moved back to the stored profile, so it keeps showing the profile in use.
        configSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position beyond the list, since profiles can be replaced by a
                // later rebuild.
                if (position < profiles.size()) {
                    Profile selectedProfile = profiles.get(position);
                    
                    if (!SecondVPN.isVpnRunning()) {
                        // Stores the id and applies the profile's values together, so the next
                        // start uses this profile with no further steps.
                        profileManager.setSelectedProfile(selectedProfile.getId());
                        profileManager.applyProfileToSettings(selectedProfile);
                        Toast.makeText(FloatingVpnWindow.this, 
                            "Selected: " + selectedProfile.getName(), 
                            Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FloatingVpnWindow.this, 
                            getString(R.string.only_disconnected), 
                            Toast.LENGTH_SHORT).show();
                        
                        // Looks the stored profile up by id rather than by position, since the
                        // list may have been rebuilt. If it is gone, the spinner is left where the
                        // user put it.
                        Profile currentSelected = profileManager.getSelectedProfile();
                        if (currentSelected != null) {
                            for (int i = 0; i < profiles.size(); i++) {
                                if (profiles.get(i).getId().equals(currentSelected.getId())) {
                                    configSpinner.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing selected
            }
        });
    }

    /**
     * The toggle reads the stored status at tap time. Example: a stored STOPPING shows a wait
     * toast and does nothing; a running flag or a connecting status stops; anything else, such as
     * DISCONNECTED, starts. Since stopVpnService stores STOPPING, a second tap during a stop lands
     * in the first case.
     */
    private void setupButtonListeners() {
        toggleButton.setOnClickListener(v -> {
            String currentStatus = SecondVPN.getCurrentVpnStatus();
            Log.d(TAG, "Toggle button clicked, current status: " + currentStatus);
            
            if ("STOPPING".equals(currentStatus) || "STOPPING...".equals(currentStatus)) {
                Toast.makeText(this, "Please wait, VPN is stopping...", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // A connecting state counts as running here, so a tap can cancel an attempt that has
            // not connected yet.
            if (SecondVPN.isVpnRunning() || "CONNECTING".equals(currentStatus) || "CONECTANDO".equals(currentStatus)) {
                stopVpnService();
            } else {
                startVpnService();
            }
        });
        
        // Minimize hides the window without touching the service; close hands the window to the
        // library's close.
        minimizeButton.setOnClickListener(v -> {
            hide(windowId);
        });
        
        closeButton.setOnClickListener(v -> {
            close(windowId);
        });
        
        menuButton.setOnClickListener(v -> {
            showMenu();
        });
    }

    /**
     * Checks in order for a selected profile, then checkConfig, which also requires a network. It
     * then copies the profile into the settings, asks for VPN consent if needed and starts
     * TunnelManager. The stored status and running flag are set before the service starts, so
     * refreshes in the meantime show the connecting UI. If starting throws, both are reset and the
     * method returns without touching the UI.
     */
    private void startVpnService() {
        Profile selectedProfile = profileManager.getSelectedProfile();
        if (selectedProfile == null) {
            Toast.makeText(this, "Please select a profile first", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // When checkConfig fails for lack of network, its own toast appears and then this one as
        // well.
        if (!checkConfig()) {
            Toast.makeText(this, "Invalid configuration", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Applied again at start, not only on spinner selection, so the service reads the values
        // of the profile selected now.
        profileManager.applyProfileToSettings(selectedProfile);
        
        // prepare returns null once the user has granted VPN consent to this app; otherwise it
        // returns an intent for the system consent screen.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent == null) {
            Toast.makeText(this, "VPN permission already granted, starting...", Toast.LENGTH_SHORT).show();
        } else {
            // Asks for the consent that TunnelManager's VPN interface needs.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        
        // Stores LAST_A as false and empties AppLogManager before each start, so the logs page
        // shows only entries from this attempt onward.
        app_prefs.edit().putBoolean("LAST_A", false).apply();
        AppLogManager.clearLog();
        
        // The lock is only created here and then handed on through MainActivity.wakeLock below. If
        // creation throws, the field keeps its previous value.
        if (SecondVPN.isEnableWakeLock()) {
            try {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecondVPNLite::WakeLock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Publishes this service as a context, and the wake lock, through MainActivity's
            // static fields.
            MainActivity.sContext = this;
            MainActivity.wakeLock = wakeLock;
            
            SecondVPN.setCurrentVpnStatus("CONNECTING");
            SecondVPN.setVpnRunning(true);
            
            Intent vpnServiceIntent = new Intent(this, TunnelManager.class);
            vpnServiceIntent.putExtra("STOP_VPN", false);
            
            // From Android 8.0 the start goes through startForegroundService, after which the
            // service must call startForeground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(vpnServiceIntent);
            } else {
                startService(vpnServiceIntent);
            }
            Log.d(TAG, "Started TunnelManager service");
            
            // Kept for the session length that stopVpnService logs.
            vpnConnectTime = System.currentTimeMillis();
            String configName = getSelectedProfileName();
            firebaseManager.logVpnConnected(configName);
            firebaseManager.updateVpnStatus(true);
            
        } catch (Exception e) {
            // Any exception in the start path undoes the stored flags set above and returns before
            // the connecting UI is shown.
            e.printStackTrace();
            SecondVPN.setVpnRunning(false);
            SecondVPN.setCurrentVpnStatus("DISCONNECTED");
            Toast.makeText(this, "Failed to start VPN: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Paints the connecting state at once; later broadcasts or refreshes replace it. The
        // spinner stays disabled until a pass sees the VPN stopped.
        updateButtonAppearance(true);
        statusText.setTextColor(Color.parseColor("#FF0A31FD"));
        statusText.setText("CONNECTING");
        configSpinner.setEnabled(false);
    }

    /**
     * Stops in three stages. Example with the tap at t = 0: a STOP_VPN intent goes to the service;
     * at 2000 ms stopService is called directly; at 5000 ms, if the override or the stored status
     * still reads STOPPING, the state is forced to DISCONNECTED and the UI reset. Meanwhile the
     * stored running flag stays true with status STOPPING, so the toggle ignores taps and
     * refreshes keep the active layout.
     */
    private void stopVpnService() {
        Log.d(TAG, "stopVpnService called - stopping VPN only, NOT closing window");
        
        SecondVPN.setCurrentVpnStatus("STOPPING");
        SecondVPN.setVpnRunning(true);
        broadcastStatus = "STOPPING";
        broadcastIsRunning = true;
        broadcastTimestamp = System.currentTimeMillis();
        
        try {
            // The stop is requested through the same service intent with STOP_VPN set, so
            // TunnelManager can handle it before the direct stop arrives.
            Intent stopVpnIntent = new Intent(this, TunnelManager.class);
            stopVpnIntent.putExtra("STOP_VPN", true);
            stopVpnIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            
            // Even a stop request goes through startForegroundService on Android 8.0 and later,
            // which obliges the service to call startForeground soon after receiving it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(stopVpnIntent);
            } else {
                startService(stopVpnIntent);
            }
            Log.d(TAG, "Sent STOP_VPN intent to TunnelManager service");
            
            // Only after a delay, try to stop the service directly
            mainHandler.postDelayed(() -> {
                try {
                    Log.d(TAG, "Attempting direct stopService after 2 seconds");
                    stopService(new Intent(this, TunnelManager.class));
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping service directly: " + e.getMessage());
                }
            }, 2000);
            
            // Schedule forced disconnect after 5 seconds if service doesn't respond
            mainHandler.postDelayed(() -> {
                // The fallback stands down only if both sources have moved off STOPPING. A service
                // that broadcast DISCONNECTED but left STOPPING stored still gets the forced
                // reset.
                if ("STOPPING".equals(broadcastStatus) || "STOPPING".equals(SecondVPN.getCurrentVpnStatus())) {
                    Log.d(TAG, "Service didn't respond in 5 seconds - forcing DISCONNECTED state");
                    SecondVPN.setCurrentVpnStatus("DISCONNECTED");
                    SecondVPN.setVpnRunning(false);
                    broadcastStatus = "DISCONNECTED";
                    broadcastIsRunning = false;
                    broadcastTimestamp = System.currentTimeMillis();
                    updateButtonAppearance(false);
                    statusText.setTextColor(Color.parseColor("#F71A0A"));
                    statusText.setText("DISCONNECTED");
                    configSpinner.setEnabled(true);
                    stopDataUsageTracking();
                    downloadData.setText("0 B");
                    uploadData.setText("0 B");
                    Toast.makeText(this, "VPN Stopped", Toast.LENGTH_SHORT).show();
                }
            }, 5000);
            
            // Logged once per session, because vpnConnectTime is cleared afterwards. Example: a
            // start at 1,000,000 ms and a stop at 1,125,500 ms give 125,500 / 1000 = 125 seconds,
            // with the fraction dropped by integer division.
            if (vpnConnectTime > 0) {
                long sessionDuration = (System.currentTimeMillis() - vpnConnectTime) / 1000;
                firebaseManager.logVpnDisconnected(sessionDuration);
                firebaseManager.updateVpnStatus(false);
                vpnConnectTime = 0;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error stopping VPN service: " + e.getMessage());
            e.printStackTrace();
            
            // If sending the stop intent throws, the state is marked stopped at once. The delayed
            // checks are queued after the send, so in that case they never run.
            SecondVPN.setCurrentVpnStatus("DISCONNECTED");
            SecondVPN.setVpnRunning(false);
            broadcastStatus = "DISCONNECTED";
            broadcastIsRunning = false;
            broadcastTimestamp = System.currentTimeMillis();
        }
        
        // Whatever the outcome, tracking stops and the status reads STOPPING... with the spinner
        // locked. The spinner is released only when a later pass sees the VPN stopped.
        stopDataUsageTracking();
        updateButtonAppearance(false);
        statusText.setTextColor(Color.parseColor("#FF9800"));
        statusText.setText("STOPPING...");
        configSpinner.setEnabled(false);
        
        Log.d(TAG, "stopVpnService completed - window should remain open");
    }

    /**
     * Valid means a selected profile exists and TunnelUtils reports the device online. The
     * profile's own fields are not examined here.
     */
    private boolean checkConfig() {
        Profile profile = profileManager.getSelectedProfile();
        if (profile == null) {
            return false;
        }
        
        if (!TunnelUtils.isNetworkOnline(this)) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return true;
    }

    /**
     * Returns Unknown when no profile is selected, so firebaseManager.logVpnConnected still gets a
     * name.
     */
    private String getSelectedProfileName() {
        Profile profile = profileManager.getSelectedProfile();
        return profile != null ? profile.getName() : "Unknown";
    }

    /**
     * true shows the stop background and label, false the start ones. The argument says what the
     * button should offer, not a verified service state.
     */
    private void updateButtonAppearance(boolean isConnected) {
        if (isConnected) {
            toggleButton.setBackgroundResource(R.drawable.button_disconnect);
            toggleButton.setText(R.string.stop);
        } else {
            toggleButton.setBackgroundResource(R.drawable.button_connect);
            toggleButton.setText(R.string.start);
        }
    }

    /**
     * Every page method follows the same pattern: hide mainInterface, show menuContainer, empty it
     * and add the new page. Going back from this menu switches visibility only, so the main view
     * keeps its state and is never rebuilt.
     */
    private void showMenu() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        menuContainer.removeAllViews();
        
        View menuView = inflater.inflate(R.layout.menu_selection, menuContainer, false);
        menuContainer.addView(menuView);
        
        menuView.findViewById(R.id.backButton).setOnClickListener(v -> showMainInterface());
        
        menuView.findViewById(R.id.menuSupport).setOnClickListener(v -> showSupportPage());
        menuView.findViewById(R.id.menuContact).setOnClickListener(v -> showContactPage());
        menuView.findViewById(R.id.menuLogs).setOnClickListener(v -> showLogsPage());
        menuView.findViewById(R.id.menuInfo).setOnClickListener(v -> showInfoPage());
        menuView.findViewById(R.id.menuSettings).setOnClickListener(v -> showSettingsPage());
    }

    /**
     * Each sub-page's back button returns to the menu, and its minimize button hides the window
     * with the page left in place.
     */
    private void showSupportPage() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        menuContainer.removeAllViews();
        
        View supportView = inflater.inflate(R.layout.tab_support, menuContainer, false);
        menuContainer.addView(supportView);
        
        supportView.findViewById(R.id.backButtonSupport).setOnClickListener(v -> showMenu());
        supportView.findViewById(R.id.minimizeButtonSupport).setOnClickListener(v -> hide(windowId));
        
        // The amount strings go as-is into the dial string built in setupAmountButton.
        setupAmountButton(supportView, R.id.amount1000, "1000");
        setupAmountButton(supportView, R.id.amount3000, "3000");
        setupAmountButton(supportView, R.id.amount5000, "5000");
        setupAmountButton(supportView, R.id.amount10000, "10000");
    }

    /**
     * Wires one amount button, or skips it if the page has no such id. The button opens the dialer
     * pre-filled with a fixed code that ends in the amount and a '#'. ACTION_DIAL only fills in
     * the number and the user must place the call, so no calling permission is needed.
     */
    private void setupAmountButton(View parent, int buttonId, String amount) {
        Button button = parent.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(v -> {
                String ussdCode = "*182*8*1*000000*" + amount + "#";
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Uri.encode turns '#' into %23. Left raw, it would be read as the start of a URI
                // fragment and the code would be cut short there.
                intent.setData(Uri.parse("tel:" + Uri.encode(ussdCode)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Throws when no app handles dialing, for example on a device without
                    // telephony; the toast reports that instead.
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to open dialer", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Each card opens an external app or browser through the helpers below. All of them start
     * activities in a new task, because this is a service with no activity stack.
     */
    private void showContactPage() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        menuContainer.removeAllViews();
        
        View contactView = inflater.inflate(R.layout.tab_contact, menuContainer, false);
        menuContainer.addView(contactView);
        
        contactView.findViewById(R.id.backButtonContact).setOnClickListener(v -> showMenu());
        contactView.findViewById(R.id.minimizeButtonContact).setOnClickListener(v -> hide(windowId));
        
        contactView.findViewById(R.id.telegramCard1).setOnClickListener(v -> openTelegram("example_support"));
        contactView.findViewById(R.id.telegramCard2).setOnClickListener(v -> openTelegram("example_admin"));
        contactView.findViewById(R.id.websiteCard).setOnClickListener(v -> openWebsite("https://www.vpnapp.example/"));
        contactView.findViewById(R.id.whatsappCard).setOnClickListener(v -> openWhatsAppChannel("https://www.whatsapp.com/channel/EXAMPLECHANNEL00000000"));
    }

    /**
     * Tries the app's own tg: link first and, if no app takes it, the web link for the same
     * username. The toast appears only when both throw.
     */
    private void openTelegram(String username) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tg://resolve?domain=" + username));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://t.me/" + username));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to open Telegram", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the link in whatever app handles it; if none does, the exception ends in a toast.
     */
    private void openWebsite(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open website", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Behaves the same as openWebsite apart from the toast text.
     */
    private void openWhatsAppChannel(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open WhatsApp channel", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built entirely in code instead of from a layout. Each switch reads and writes one boolean
     * key in app_prefs. The default passed here only decides what the switch shows before the key
     * has ever been written, since other readers supply their own default. Sizes, margins and
     * paddings are raw pixels, unlike the window size in getParams, which is scaled by density.
     */
    private void showSettingsPage() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        menuContainer.removeAllViews();
        
        // Create scroll view
        android.widget.ScrollView scrollView = new android.widget.ScrollView(this);
        // MATCH_PARENT in both directions makes the scroll view fill menuContainer, and
        // fillViewport stretches short content to full height so the gradient covers the page.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        );
        scrollView.setLayoutParams(params);
        scrollView.setFillViewport(true);
        
        // Set scrollview background
        android.graphics.drawable.GradientDrawable bgGradient = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{Color.parseColor("#0F0F0F"), Color.parseColor("#1A1A2E")}
        );
        scrollView.setBackground(bgGradient);
        
        // Create settings container
        LinearLayout settingsLayout = new LinearLayout(this);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsLayout.setPadding(24, 16, 24, 24);
        
        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerParams.setMargins(0, 8, 0, 20);
        header.setLayoutParams(headerParams);
        
        // Back button
        ImageView backBtn = new ImageView(this);
        // The icon is 64 by 64 pixels; with 12 pixels of padding on each side, it has 40 pixels to
        // fit in.
        LinearLayout.LayoutParams backBtnParams = new LinearLayout.LayoutParams(64, 64);
        backBtn.setLayoutParams(backBtnParams);
        backBtn.setImageResource(R.drawable.ic_back);
        backBtn.setPadding(12, 12, 12, 12);
        backBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        android.graphics.drawable.GradientDrawable backBtnBg = new android.graphics.drawable.GradientDrawable();
        backBtnBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        backBtnBg.setColor(Color.parseColor("#2A2A3E"));
        backBtn.setBackground(backBtnBg);
        
        backBtn.setOnClickListener(v -> showMenu());
        header.addView(backBtn);
        
        // Title
        TextView title = new TextView(this);
        title.setText("⚙️ Settings");
        title.setTextSize(24);
        title.setTextColor(Color.parseColor("#FFFFFF"));
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        title.setShadowLayer(8, 0, 0, Color.parseColor("#8E44AD"));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        titleParams.setMargins(16, 0, 16, 0);
        title.setLayoutParams(titleParams);
        header.addView(title);
        
        settingsLayout.addView(header);
        
        // Network Settings Section
        addSectionHeader(settingsLayout, "🌐 Network Settings", "#3498DB");
        // The label and description are display text only; the key and default are what other code
        // reads.
        addSettingSwitch(settingsLayout, "🔌 Enable UDP", "Keep UDP connection alive for better performance", "IS_ENABLE_UDP", true, "#3498DB");
        addSettingSwitch(settingsLayout, "🌍 Enable DNS", "Use custom DNS servers (1.1.1.1, 1.0.0.1)", "IS_ENABLE_DNS", true, "#3498DB");
        
        // Connection Settings Section
        addSectionHeader(settingsLayout, "🔧 Connection Settings", "#E74C3C");
        addSettingSwitch(settingsLayout, "📦 SSH Compression", "Compress SSH traffic to save bandwidth", "IS_ENABLE_SSH_COMPRESS", true, "#E74C3C");
        addSettingSwitch(settingsLayout, "⚡ Disable TCP Delay", "Reduce latency by disabling Nagle's algorithm", "IS_ENABLE_NO_TCP_DELAY", true, "#E74C3C");
        
        // Device Settings Section
        addSectionHeader(settingsLayout, "📱 Device Settings", "#2ECC71");
        // Tethering has its own builder because its card also carries the instructions and the
        // live proxy box. Its default of false matches the default used by updateTetheringInfo.
        addTetheringSwitch(settingsLayout, "📡 Enable Tethering", "Share VPN connection with other devices", "IS_ENABLE_TETHERING", false, "#2ECC71");
        addSettingSwitch(settingsLayout, "🔋 Enable Wake Lock", "Keep device awake during VPN connection", "IS_ENABLE_WAKELOCK", true, "#2ECC71");
        
        // Other Settings Section
        addSectionHeader(settingsLayout, "📋 Other Settings", "#F39C12");
        addSettingSwitch(settingsLayout, "📝 Show Logs on Start", "Automatically display connection logs", "IS_SHOW_LOGS", true, "#F39C12");
        
        // The page is a single scroll view holding one vertical column, added as menuContainer's
        // only child.
        scrollView.addView(settingsLayout);
        menuContainer.addView(scrollView);
    }

    /**
     * Adds a section header with accent color
     */
    private void addSectionHeader(LinearLayout parent, String headerText, String accentColor) {
        // Create container for section header
        LinearLayout headerContainer = new LinearLayout(this);
        // Builds a row of a rounded 6 by 32 pixel bar in the accent colour, followed by bold
        // header text. Color.parseColor throws IllegalArgumentException for a string it cannot
        // parse, so every accent passed in must be a valid colour string such as #3498DB.
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(4, 28, 4, 12);
        headerContainer.setLayoutParams(containerParams);
        
        // Add colored bar
        View accentBar = new View(this);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(6, 32);
        barParams.setMargins(0, 0, 12, 0);
        accentBar.setLayoutParams(barParams);
        
        android.graphics.drawable.GradientDrawable barBg = new android.graphics.drawable.GradientDrawable();
        barBg.setCornerRadius(3);
        barBg.setColor(Color.parseColor(accentColor));
        accentBar.setBackground(barBg);
        headerContainer.addView(accentBar);
        
        // Add header text
        TextView header = new TextView(this);
        header.setText(headerText);
        header.setTextSize(17);
        header.setTextColor(Color.parseColor("#FFFFFF"));
        header.setTypeface(null, Typeface.BOLD);
        header.setShadowLayer(4, 0, 2, Color.parseColor("#000000"));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        header.setLayoutParams(headerParams);
        headerContainer.addView(header);
        
        parent.addView(headerContainer);
    }

    /**
     * Adds a modern setting switch with description and card background
     */
    private void addSettingSwitch(LinearLayout parent, String label, String description, 
                                   String prefKey, boolean defaultValue, String accentColor) {
        // Main container with card background
        LinearLayout cardLayout = new LinearLayout(this);
        // Builds a card with the label and switch on one row and the description below. The switch
        // starts from the stored value or defaultValue, and each change is stored at once with
        // apply. apply updates the in-memory preferences immediately and writes the file in the
        // background.
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(24, 20, 24, 20);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(4, 8, 4, 8);
        cardLayout.setLayoutParams(cardParams);
        
        // Card background with gradient and border
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(20);
        // Gradient background
        cardBg.setColors(new int[]{
            Color.parseColor("#1E1E2E"), // Start color
            Color.parseColor("#252535")  // End color
        });
        cardBg.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
        cardBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TL_BR);
        // Border with accent color glow
        int borderColor = Color.parseColor(accentColor);
        // The resting border is the accent colour at alpha 80 of 255, about 31 percent opaque.
        // Example: #3498DB gives argb(80, 52, 152, 219).
        int glowColor = Color.argb(80, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
        cardBg.setStroke(3, glowColor);
        cardLayout.setBackground(cardBg);
        
        // Add elevation for shadow effect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardLayout.setElevation(8);
        }
        
        // Row container for label and switch
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        
        // Label with emoji support
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(17);
        labelView.setTextColor(Color.WHITE);
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setShadowLayer(2, 0, 1, Color.parseColor("#000000"));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        labelParams.setMargins(0, 0, 16, 0);
        labelView.setLayoutParams(labelParams);
        topRow.addView(labelView);
        
        // Switch with modern styling
        Switch switchView = new Switch(this);
        switchView.setChecked(app_prefs.getBoolean(prefKey, defaultValue));
        switchView.setScaleX(1.1f);
        switchView.setScaleY(1.1f);
        // Fires only for changes made after this point, so setting the initial checked state above
        // neither stores a value nor shows a toast.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            app_prefs.edit().putBoolean(prefKey, isChecked).apply();
            
            // Highlight the card border on toggle
            if (isChecked) {
                // Enhance border when enabled
                android.graphics.drawable.GradientDrawable activeBg = new android.graphics.drawable.GradientDrawable();
                activeBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                activeBg.setCornerRadius(20);
                activeBg.setColors(new int[]{
                    Color.parseColor("#1E1E2E"),
                    Color.parseColor("#252535")
                });
                activeBg.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
                activeBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TL_BR);
                activeBg.setStroke(3, Color.parseColor(accentColor));
                cardLayout.setBackground(activeBg);
            } else {
                // Switching off puts back the faded resting drawable captured above. The
                // full-colour border is set only inside this listener, so a card that loads with
                // the switch on shows the faded border until toggled.
                cardLayout.setBackground(cardBg);
            }
            
            String emoji = isChecked ? "✅" : "❌";
            // Keeps only ASCII letters and whitespace, which drops the emoji prefix; after trim,
            // the UDP card's label becomes 'Enable UDP'. Digits and punctuation in a label would
            // be removed too.
            String labelText = label.replaceAll("[^a-zA-Z\\s]", "").trim();
            Toast.makeText(this, emoji + " " + labelText + (isChecked ? " enabled" : " disabled"), Toast.LENGTH_SHORT).show();
        });
        topRow.addView(switchView);
        
        cardLayout.addView(topRow);
        
        // Description with better styling
        TextView descView = new TextView(this);
        descView.setText(description);
        descView.setTextSize(14);
        descView.setTextColor(Color.parseColor("#B0B0B0"));
        descView.setLineSpacing(4, 1.0f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 10, 0, 0);
        descView.setLayoutParams(descParams);
        cardLayout.addView(descView);
        
        parent.addView(cardLayout);
    }

    /**
     * Adds tethering switch with detailed usage instructions
     */
    private void addTetheringSwitch(LinearLayout parent, String label, String description, 
                                     String prefKey, boolean defaultValue, String accentColor) {
        // Main container with card background
        LinearLayout cardLayout = new LinearLayout(this);
        // Builds the same card as addSettingSwitch, plus an instructions panel whose visibility
        // follows the switch. The panel also holds the live proxy box, whose views are stored in
        // the settingsTethering* fields so updateTetheringInfo can refresh them on each data tick.
        // The switch listener is attached last because it refers to views created further down.
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(24, 20, 24, 20);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(4, 8, 4, 8);
        cardLayout.setLayoutParams(cardParams);
        
        // Card background with gradient and border
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(20);
        cardBg.setColors(new int[]{
            Color.parseColor("#1E1E2E"),
            Color.parseColor("#252535")
        });
        cardBg.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
        cardBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TL_BR);
        int borderColor = Color.parseColor(accentColor);
        // Reuses the accent at alpha 80 of 255 for the resting border, as in addSettingSwitch.
        borderColor = Color.argb(80, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
        cardBg.setStroke(3, borderColor);
        cardLayout.setBackground(cardBg);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardLayout.setElevation(8);
        }
        
        // Row container for label and switch
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        topRow.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        
        // Label
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextSize(17);
        labelView.setTextColor(Color.WHITE);
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setShadowLayer(2, 0, 1, Color.parseColor("#000000"));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        labelParams.setMargins(0, 0, 16, 0);
        labelView.setLayoutParams(labelParams);
        topRow.addView(labelView);
        
        // Switch
        Switch switchView = new Switch(this);
        switchView.setChecked(app_prefs.getBoolean(prefKey, defaultValue));
        switchView.setScaleX(1.1f);
        switchView.setScaleY(1.1f);
        topRow.addView(switchView);
        
        cardLayout.addView(topRow);
        
        // Description
        TextView descView = new TextView(this);
        descView.setText(description);
        descView.setTextSize(14);
        descView.setTextColor(Color.parseColor("#B0B0B0"));
        descView.setLineSpacing(4, 1.0f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 10, 0, 0);
        descView.setLayoutParams(descParams);
        cardLayout.addView(descView);
        
        // Usage instructions container
        LinearLayout instructionsContainer = new LinearLayout(this);
        instructionsContainer.setOrientation(LinearLayout.VERTICAL);
        instructionsContainer.setPadding(16, 16, 16, 16);
        LinearLayout.LayoutParams instructionsParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        instructionsParams.setMargins(0, 16, 0, 0);
        instructionsContainer.setLayoutParams(instructionsParams);
        
        // Instructions background
        android.graphics.drawable.GradientDrawable instructionsBg = new android.graphics.drawable.GradientDrawable();
        instructionsBg.setCornerRadius(12);
        instructionsBg.setColor(Color.parseColor("#2A2A3E"));
        instructionsBg.setStroke(2, Color.parseColor(accentColor));
        instructionsContainer.setBackground(instructionsBg);
        
        // Initially set visibility based on current switch state
        instructionsContainer.setVisibility(switchView.isChecked() ? View.VISIBLE : View.GONE);
        
        // Instructions title
        TextView instructionsTitle = new TextView(this);
        instructionsTitle.setText("📖 How to Use VPN Tethering");
        instructionsTitle.setTextSize(16);
        instructionsTitle.setTextColor(Color.parseColor(accentColor));
        instructionsTitle.setTypeface(null, Typeface.BOLD);
        instructionsTitle.setPadding(0, 0, 0, 12);
        instructionsContainer.addView(instructionsTitle);
        
        // Step-by-step instructions
        String[] steps = {
            "1️⃣|Connect to VPN|First, connect to your VPN using the main screen",
            "2️⃣|Enable WiFi Hotspot|Go to Settings → Network & Internet → Hotspot & Tethering → WiFi Hotspot",
            "3️⃣|Turn ON Hotspot|Enable the WiFi hotspot on your device",
            "4️⃣|View Proxy Info|The tethering panel will appear on main screen showing your hotspot IP and port 44355",
            "5️⃣|Connect Other Devices|Connect your other devices (laptop, tablet, etc.) to your hotspot",
            "6️⃣|Configure Proxy|On other devices, set proxy to the IP and port shown on the tethering panel",
            "7️⃣|Enjoy Shared VPN!|All connected devices will now use the VPN connection"
        };
        
        // Each step is split on the pipe into emoji, title and description. split takes a regular
        // expression, so the pipe is escaped, and a step with fewer than two pipes would throw
        // ArrayIndexOutOfBoundsException at parts[2]. Example: the third step yields its emoji,
        // 'Turn ON Hotspot' and 'Enable the WiFi hotspot on your device'.
        for (String step : steps) {
            String[] parts = step.split("\\|");
            addInstructionStep(instructionsContainer, parts[0], parts[1], parts[2]);
        }
        
        // Add info box
        LinearLayout infoBox = new LinearLayout(this);
        infoBox.setOrientation(LinearLayout.VERTICAL);
        infoBox.setPadding(16, 12, 16, 12);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        infoParams.setMargins(0, 12, 0, 12);
        infoBox.setLayoutParams(infoParams);
        
        android.graphics.drawable.GradientDrawable infoBg = new android.graphics.drawable.GradientDrawable();
        infoBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        infoBg.setCornerRadius(12);
        infoBg.setColor(Color.parseColor("#1A4D2E"));
        infoBg.setStroke(2, Color.parseColor(accentColor));
        infoBox.setBackground(infoBg);
        
        TextView infoTitle = new TextView(this);
        infoTitle.setText("ℹ️ Automatic Display");
        infoTitle.setTextSize(14);
        infoTitle.setTextColor(Color.parseColor("#FFFFFF"));
        infoTitle.setTypeface(null, Typeface.BOLD);
        infoTitle.setPadding(0, 0, 0, 8);
        infoBox.addView(infoTitle);
        
        TextView infoText = new TextView(this);
        infoText.setText("When VPN is connected and tethering is enabled, a green panel will automatically appear on the main screen showing:\n\n• Your actual hotspot IP address\n• Port 44355\n• Complete step-by-step instructions for configuring other devices\n\nSimply follow the instructions shown on the panel to connect your other devices!");
        infoText.setTextSize(12);
        infoText.setTextColor(Color.parseColor("#CCCCCC"));
        infoText.setLineSpacing(4, 1.0f);
        infoBox.addView(infoText);
        
        instructionsContainer.addView(infoBox);
        
        // Tethering info box for the settings page, showing IP and port
        settingsTetheringInfoBox = new LinearLayout(this);
        // Assigned to the field each time the page is built, so the latest page's box is the one
        // refreshed. Views from an earlier visit are no longer referenced by the field.
        settingsTetheringInfoBox.setOrientation(LinearLayout.VERTICAL);
        settingsTetheringInfoBox.setPadding(16, 12, 16, 12);
        LinearLayout.LayoutParams proxyInfoParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        proxyInfoParams.setMargins(0, 12, 0, 12);
        settingsTetheringInfoBox.setLayoutParams(proxyInfoParams);
        
        android.graphics.drawable.GradientDrawable proxyBg = new android.graphics.drawable.GradientDrawable();
        proxyBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        proxyBg.setCornerRadius(12);
        proxyBg.setColor(Color.parseColor("#1A2A1A"));
        proxyBg.setStroke(2, Color.parseColor(accentColor));
        settingsTetheringInfoBox.setBackground(proxyBg);
        
        // Title for the box
        TextView proxyInfoTitle = new TextView(this);
        proxyInfoTitle.setText("📡 Current Proxy Server");
        proxyInfoTitle.setTextSize(14);
        proxyInfoTitle.setTextColor(Color.parseColor("#FFFFFF"));
        proxyInfoTitle.setTypeface(null, Typeface.BOLD);
        proxyInfoTitle.setPadding(0, 0, 0, 8);
        settingsTetheringInfoBox.addView(proxyInfoTitle);
        
        // Horizontal layout for IP and Port
        LinearLayout proxyDetailsLayout = new LinearLayout(this);
        proxyDetailsLayout.setOrientation(LinearLayout.HORIZONTAL);
        proxyDetailsLayout.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        proxyDetailsLayout.setLayoutParams(detailsParams);
        
        // IP Address Section
        LinearLayout ipSection = new LinearLayout(this);
        ipSection.setOrientation(LinearLayout.VERTICAL);
        ipSection.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams ipParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        ipParams.setMargins(0, 0, 8, 0);
        ipSection.setLayoutParams(ipParams);
        
        TextView ipLabel = new TextView(this);
        ipLabel.setText("IP ADDRESS");
        ipLabel.setTextSize(10);
        ipLabel.setTextColor(Color.parseColor("#888888"));
        ipLabel.setTypeface(null, Typeface.BOLD);
        ipLabel.setGravity(android.view.Gravity.CENTER);
        ipSection.addView(ipLabel);
        
        settingsTetheringIpText = new TextView(this);
        // Placeholder, replaced by updateSettingsTetheringInfo as soon as the box is built.
        settingsTetheringIpText.setText("Not Available");
        settingsTetheringIpText.setTextSize(16);
        settingsTetheringIpText.setTextColor(Color.parseColor(accentColor));
        settingsTetheringIpText.setTypeface(null, Typeface.BOLD);
        settingsTetheringIpText.setGravity(android.view.Gravity.CENTER);
        settingsTetheringIpText.setPadding(0, 4, 0, 0);
        ipSection.addView(settingsTetheringIpText);
        proxyDetailsLayout.addView(ipSection);
        
        // Divider
        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
        dividerParams.setMargins(8, 0, 8, 0);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.parseColor("#40FFFFFF"));
        proxyDetailsLayout.addView(divider);
        
        // Port Section
        LinearLayout portSection = new LinearLayout(this);
        portSection.setOrientation(LinearLayout.VERTICAL);
        portSection.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams portParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        );
        portParams.setMargins(8, 0, 0, 0);
        portSection.setLayoutParams(portParams);
        
        TextView portLabel = new TextView(this);
        portLabel.setText("PORT");
        portLabel.setTextSize(10);
        portLabel.setTextColor(Color.parseColor("#888888"));
        portLabel.setTypeface(null, Typeface.BOLD);
        portLabel.setGravity(android.view.Gravity.CENTER);
        portSection.addView(portLabel);
        
        settingsTetheringPortText = new TextView(this);
        // Read from TunnelManager.PROXY_PORT, the same constant the main panel shows.
        settingsTetheringPortText.setText(String.valueOf(TunnelManager.PROXY_PORT));
        settingsTetheringPortText.setTextSize(16);
        settingsTetheringPortText.setTextColor(Color.parseColor(accentColor));
        settingsTetheringPortText.setTypeface(null, Typeface.BOLD);
        settingsTetheringPortText.setGravity(android.view.Gravity.CENTER);
        settingsTetheringPortText.setPadding(0, 4, 0, 0);
        portSection.addView(settingsTetheringPortText);
        proxyDetailsLayout.addView(portSection);
        
        settingsTetheringInfoBox.addView(proxyDetailsLayout);
        
        // Status text
        TextView statusText = new TextView(this);
        statusText.setText("💡 Enable hotspot and connect to VPN to activate");
        statusText.setTextSize(10);
        statusText.setTextColor(Color.parseColor("#AAAAAA"));
        statusText.setGravity(android.view.Gravity.CENTER);
        statusText.setPadding(0, 8, 0, 0);
        statusText.setLineSpacing(2, 1.0f);
        settingsTetheringInfoBox.addView(statusText);
        
        // Shown, with the device's address, while tethering is enabled, like the instructions
        settingsTetheringInfoBox.setVisibility(switchView.isChecked() ? View.VISIBLE : View.GONE);
        // Runs now so the box shows a scanned address, or Enable Hotspot, before the first data
        // tick.
        updateSettingsTetheringInfo();
        instructionsContainer.addView(settingsTetheringInfoBox);
        
        // Important note
        TextView noteView = new TextView(this);
        noteView.setText("⚠️ Note: Your device must support WiFi hotspot. Some carriers may restrict tethering.");
        noteView.setTextSize(12);
        noteView.setTextColor(Color.parseColor("#FFA500"));
        noteView.setLineSpacing(4, 1.0f);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noteParams.setMargins(0, 12, 0, 0);
        noteView.setLayoutParams(noteParams);
        instructionsContainer.addView(noteView);
        
        cardLayout.addView(instructionsContainer);
        
        // Listener to handle switch state changes
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is stored before any animation starts, so the value is saved even if
            // the page is left mid-fade.
            app_prefs.edit().putBoolean(prefKey, isChecked).apply();
            
            // Show/hide instructions with animation
            if (isChecked) {
                // Alpha is reset to 0 before the fade-in, so the container appears from
                // transparent, including after a fade-out has left it hidden.
                instructionsContainer.setVisibility(View.VISIBLE);
                instructionsContainer.setAlpha(0f);
                instructionsContainer.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start();
                
                // Show the tethering info box
                if (settingsTetheringInfoBox != null) {
                    settingsTetheringInfoBox.setVisibility(View.VISIBLE);
                    updateSettingsTetheringInfo();
                }
                
                // Enhance border when enabled
                android.graphics.drawable.GradientDrawable activeBg = new android.graphics.drawable.GradientDrawable();
                activeBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                activeBg.setCornerRadius(20);
                activeBg.setColors(new int[]{
                    Color.parseColor("#1E1E2E"),
                    Color.parseColor("#252535")
                });
                activeBg.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
                activeBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TL_BR);
                activeBg.setStroke(3, Color.parseColor(accentColor));
                cardLayout.setBackground(activeBg);
            } else {
                // The fade-out takes 200 ms and sets GONE only at its end, so the layout collapses
                // after the panel has vanished. The proxy box is hidden at the same moment.
                instructionsContainer.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        instructionsContainer.setVisibility(View.GONE);
                        // Hide the tethering info box when disabled
                        if (settingsTetheringInfoBox != null) {
                            settingsTetheringInfoBox.setVisibility(View.GONE);
                        }
                    })
                    .start();
                
                cardLayout.setBackground(cardBg);
            }
            
            String emoji = isChecked ? "✅" : "❌";
            Toast.makeText(this, emoji + " VPN Tethering " + (isChecked ? "enabled" : "disabled"), Toast.LENGTH_SHORT).show();
        });
        
        parent.addView(cardLayout);
    }

    /**
     * Adds an instruction step with emoji, title, and description
     */
    private void addInstructionStep(LinearLayout parent, String emoji, String title, String description) {
        // Lays out one step as a row. The emoji keeps its natural width with a 12 pixel gap, and
        // the text column takes the remaining width through weight 1, so long descriptions wrap
        // instead of widening the row.
        LinearLayout stepLayout = new LinearLayout(this);
        stepLayout.setOrientation(LinearLayout.HORIZONTAL);
        stepLayout.setPadding(0, 8, 0, 8);
        LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        stepLayout.setLayoutParams(stepParams);
        
        // Emoji
        TextView emojiView = new TextView(this);
        emojiView.setText(emoji);
        emojiView.setTextSize(20);
        LinearLayout.LayoutParams emojiParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        emojiParams.setMargins(0, 0, 12, 0);
        emojiView.setLayoutParams(emojiParams);
        stepLayout.addView(emojiView);
        
        // Text container
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        textContainer.setLayoutParams(textContainerParams);
        
        // Title
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(14);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        textContainer.addView(titleView);
        
        // Description
        TextView descView = new TextView(this);
        descView.setText(description);
        descView.setTextSize(12);
        descView.setTextColor(Color.parseColor("#CCCCCC"));
        descView.setLineSpacing(2, 1.0f);
        textContainer.addView(descView);
        
        stepLayout.addView(textContainer);
        parent.addView(stepLayout);
    }

    /**
     * Only visibilities change; the current page stays inside menuContainer until the next page
     * replaces it.
     */
    private void showMainInterface() {
        menuContainer.setVisibility(View.GONE);
        mainInterface.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a snapshot of AppLogManager taken when the page opens; entries added while it is open
     * appear only after reopening. Because the text is parsed as HTML, markup inside a log string
     * is rendered rather than shown literally.
     */
    private void showLogsPage() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        menuContainer.removeAllViews();
        
        View logsView = inflater.inflate(R.layout.tab_logs, menuContainer, false);
        menuContainer.addView(logsView);
        
        logsView.findViewById(R.id.backButtonLogs).setOnClickListener(v -> showMenu());
        logsView.findViewById(R.id.minimizeButtonLogs).setOnClickListener(v -> hide(windowId));
        
        TextView logsText = logsView.findViewById(R.id.logsText);
        StringBuilder logsBuilder = new StringBuilder();
        LogItem[] logs = AppLogManager.getAllLogs();
        
        if (logs.length == 0) {
            logsBuilder.append("No logs available");
        } else {
            for (LogItem log : logs) {
                // Each entry is rendered as HTML below, so a <br> ends its line.
                logsBuilder.append(log.getString(this)).append("<br>");
            }
        }
        
        // The Html.fromHtml overload with a mode flag exists from Android 7.0; older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logsText.setText(Html.fromHtml(logsBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            logsText.setText(Html.fromHtml(logsBuilder.toString()));
        }
        
        Button copyButton = logsView.findViewById(R.id.copyLogsButton);
        copyButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the text as the page shows it, one entry per line. Logs added later are not
            // included.
            ClipData clip = ClipData.newPlainText("VPN Logs", logsText.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Logs copied to clipboard", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Fills the statistics once through updateStatisticsView; the numbers are not refreshed while
     * the page stays open.
     */
    private void showInfoPage() {
        mainInterface.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        menuContainer.removeAllViews();
        
        View infoView = inflater.inflate(R.layout.tab_statistics, menuContainer, false);
        menuContainer.addView(infoView);
        
        infoView.findViewById(R.id.backButtonInfo).setOnClickListener(v -> showMenu());
        infoView.findViewById(R.id.minimizeButtonInfo).setOnClickListener(v -> hide(windowId));
        
        updateStatisticsView(infoView);
    }

    /**
     * Sizes the window as 280 by 370 density-independent pixels converted to pixels, with the cast
     * truncating. Example: at density 2.75 that is 770 by (int) 1017.5 = 1017 pixels.
     */
    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int)(280 * density);
        int height = (int)(370 * density);
        
        Log.d(TAG, "getParams: density=" + density + ", width=" + width + ", height=" + height);
        
        StandOutWindow.StandOutLayoutParams params = new StandOutWindow.StandOutLayoutParams(
            id,
            width,
            height,
            Integer.MIN_VALUE,
            Integer.MIN_VALUE
        );
        
        return params;
    }

    /**
     * Allows dragging by the body, hiding to the notification and raising on tap, and turns off
     * the focus indicator. isDisableMove below leaves moving on.
     */
    @Override
    public int getFlags(int id) {
        return StandOutFlags.FLAG_BODY_MOVE_ENABLE |
               StandOutFlags.FLAG_WINDOW_HIDE_ENABLE |
               StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP |
               StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
    }

    @Override
    public boolean isDisableMove(int id) {
        return false;
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    /**
     * Read when the library builds the notification, so it reflects the stored running flag at
     * that moment only.
     */
    @Override
    public String getPersistentNotificationMessage(int id) {
        return SecondVPN.isVpnRunning() ? "VPN Connected" : "Tap to open";
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, FloatingVpnWindow.class, id);
    }

    @Override
    public int getHiddenIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
        return getAppName();
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
        return "Tap to restore";
    }

    /**
     * Both notifications reopen the same window id through the library's show intent, so a tap
     * restores this window rather than creating another.
     */
    @Override
    public Intent getHiddenNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, FloatingVpnWindow.class, id);
    }

    /**
     * Sets up three receivers: the local MainUpdate refresh, the app-wide status and log actions,
     * and system connectivity changes. It ends by starting the refresh loop and filling the
     * tethering panel once, so onDestroy must both unregister the receivers and stop the loop.
     */
    private void registerBroadcastReceivers() {
        // A local "MainUpdate" broadcast carries no data and only triggers a full refresh: the
        // profiles with the stored selection, then the state.
        updateViewsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is rebuilt before the state is painted, so the enabled state set by
                // the refresh applies to the new adapter.
                setupConfigSpinner();
                updateUIBasedOnVpnStatus();
            }
        };
        
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateViewsReceiver,
            new IntentFilter("MainUpdate")
        );
        
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "Received broadcast: " + action);
                
                // A status broadcast without a status string is ignored entirely. Otherwise it
                // becomes the override for the next five seconds, and its running flag alone
                // decides the button and spinner. Tracking starts only for the English CONNECTED.
                if ("com.monaflix.proj5.VPN_STATUS_UPDATE".equals(action)) {
                    String status = intent.getStringExtra("vpn_status");
                    boolean isRunning = intent.getBooleanExtra("vpn_running", false);
                    
                    Log.d(TAG, "VPN Status Update via BROADCAST: status=" + status + ", running=" + isRunning);
                    
                    if (status != null) {
                        broadcastStatus = status;
                        broadcastIsRunning = isRunning;
                        broadcastTimestamp = System.currentTimeMillis();
                        updateStatusDisplay(status);
                        
                        if (isRunning) {
                            updateButtonAppearance(true);
                            configSpinner.setEnabled(false);
                            // startDataUsageTracking resets the baselines, so each CONNECTED
                            // broadcast restarts the counters from zero.
                            if ("CONNECTED".equals(status)) {
                                startDataUsageTracking();
                            }
                        } else {
                            updateButtonAppearance(false);
                            configSpinner.setEnabled(true);
                            stopDataUsageTracking();
                            downloadData.setText("0 B");
                            uploadData.setText("0 B");
                        }
                    }
                } else if ("com.monaflix.proj5.VPN_LOG_UPDATE".equals(action)) {
                    // Log lines from the service are appended to AppLogManager here, so they are
                    // collected while this receiver is registered, whether or not the logs page is
                    // open.
                    String logMessage = intent.getStringExtra("log_message");
                    if (logMessage != null) {
                        AppLogManager.addLog(logMessage);
                    }
                }
            }
        };
        
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("com.monaflix.proj5.VPN_STATUS_UPDATE");
        statusFilter.addAction("com.monaflix.proj5.VPN_LOG_UPDATE");
        
        // From API 33 a runtime receiver must declare whether it is exported. Not exported limits
        // it to broadcasts sent by this app; before API 33 the manifest's signature permission,
        // which only this app holds, does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStatusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(vpnStatusReceiver, statusFilter,
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        
        // Tracks connectivity changes and shows a toast only when the state flips while the VPN is
        // flagged running. Example: with wasNetworkAvailable true and running true, a broadcast
        // with no active network shows Network Lost, and the next connected broadcast shows
        // Network Restored. A repeat of the same state shows nothing.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                boolean vpnRunning = SecondVPN.isVpnRunning();
                
                if (!isConnected && wasNetworkAvailable && vpnRunning) {
                    Toast.makeText(FloatingVpnWindow.this, "⚠️ Network Lost!", Toast.LENGTH_SHORT).show();
                } else if (isConnected && !wasNetworkAvailable && vpnRunning) {
                    Toast.makeText(FloatingVpnWindow.this, "✅ Network Restored", Toast.LENGTH_SHORT).show();
                }
                
                // Updated on every broadcast, even while the VPN is stopped, so the first change
                // after a start is compared against the real previous state.
                wasNetworkAvailable = isConnected;
            }
        };
        
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // System broadcasts still reach a receiver registered as not exported, so connectivity
            // events keep arriving on Android 13 and later.
            registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, networkFilter);
        }
        
        // The loop starts here, after the receivers are in place. Calling this method a second
        // time would run two loops side by side.
        startStatusUpdates();
        updateTetheringInfo();
    }

    /**
     * Posts the runnable at once; each pass then reposts itself 2000 ms later, and only
     * removeCallbacks in stopStatusUpdates ends it.
     */
    private void startStatusUpdates() {
        statusUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updateUIBasedOnVpnStatus();
                statusUpdateHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
            }
        };
        statusUpdateHandler.post(statusUpdateRunnable);
    }

    /**
     * Does nothing when the loop was never started.
     */
    private void stopStatusUpdates() {
        if (statusUpdateHandler != null && statusUpdateRunnable != null) {
            statusUpdateHandler.removeCallbacks(statusUpdateRunnable);
        }
    }

    /**
     * Chooses a source, then paints one of two layouts. Tracking changes only on transitions: a
     * CONNECTING pass sets lastVpnRunningState true with no tracker yet. The following CONNECTED
     * pass starts one because dataUsageRunnable is null, and later CONNECTED passes leave it
     * running, so the baselines are not reset every two seconds. Leaving the active layout stops
     * tracking and zeroes the counters once.
     */
    private void updateUIBasedOnVpnStatus() {
        long timeSinceBroadcast = System.currentTimeMillis() - broadcastTimestamp;
        // Example: a broadcast stamped 1500 ms ago is used, while one stamped 5200 ms ago, or a
        // null status, sends the pass to the stored values.
        boolean trustBroadcast = (broadcastStatus != null && timeSinceBroadcast < BROADCAST_TRUST_DURATION);
        
        String status;
        boolean isVpnRunning;
        
        if (trustBroadcast) {
            // Use broadcast data (most recent)
            isVpnRunning = broadcastIsRunning;
            status = broadcastStatus;
            Log.d(TAG, "updateUIBasedOnVpnStatus: Using BROADCAST status=" + status + " (age=" + timeSinceBroadcast + "ms)");
        } else {
            // Use SharedPreferences
            SecondVPN.app_prefs = getSharedPreferences("SECONDVPN_PREFS", MODE_PRIVATE);
            // Fetches the handle for SECONDVPN_PREFS and points both SecondVPN.app_prefs and this
            // window's field at it before the getters below are read.
            app_prefs = SecondVPN.app_prefs;
            isVpnRunning = SecondVPN.isVpnRunning();
            status = SecondVPN.getCurrentVpnStatus();
            Log.d(TAG, "updateUIBasedOnVpnStatus: Using PREFS status=" + status);
        }
        
        // Decide whether the active (connected/connecting/stopping) UI is shown
        boolean showConnectedUI = isVpnRunning || "CONNECTING".equals(status) || "CONECTANDO".equals(status) ||
                                   "CONNECTED".equals(status) || "CONECTADO".equals(status) || "STOPPING".equals(status);
        
        // The active layout covers any running flag, plus connecting, connected and STOPPING in
        // either language. A status such as STOPPING... counts only through the running flag.
        if (showConnectedUI) {
            updateButtonAppearance(true);
            updateStatusDisplay(status);
            configSpinner.setEnabled(false);
            
            if ("CONNECTED".equals(status) || "CONECTADO".equals(status)) {
                if (!lastVpnRunningState || dataUsageRunnable == null) {
                    startDataUsageTracking();
                }
            }
        } else {
            updateButtonAppearance(false);
            statusText.setTextColor(Color.parseColor("#F71A0A"));
            statusText.setText("DISCONNECTED");
            configSpinner.setEnabled(true);
            
            // Counters are zeroed only when coming from the active layout or while a tracker is
            // still posting, not on every disconnected pass.
            if (lastVpnRunningState || dataUsageRunnable != null) {
                stopDataUsageTracking();
                downloadData.setText("0 B");
                uploadData.setText("0 B");
            }
        }
        
        // Update last known state
        lastVpnRunningState = showConnectedUI;
    }

    private void updateStatusDisplay(String status) {
        // Returns early on a null status, or before initializeViews has set statusText. Spanish
        // words are mapped to English only for the comparison with lastVpnStatus that drives the
        // one-time toast; the displayed text comes from the switch below.
        if (status == null || statusText == null) return;
        
        // Normalize status message to English
        String normalizedStatus = status;
        if ("CONECTANDO".equals(status)) {
            normalizedStatus = "CONNECTING";
        } else if ("CONECTADO".equals(status)) {
            normalizedStatus = "CONNECTED";
        } else if ("PARANDO".equals(status)) {
            normalizedStatus = "STOPPING";
        } else if ("DESCONECTADO".equals(status)) {
            normalizedStatus = "DISCONNECTED";
        }
        
        // Show toast for status changes
        if (!normalizedStatus.equals(lastVpnStatus)) {
            switch (normalizedStatus) {
                case "CONNECTED":
                    Toast.makeText(this, "✅ VPN Connected Successfully!", Toast.LENGTH_SHORT).show();
                    break;
                case "DISCONNECTED":
                    // A DISCONNECTED that follows CONNECTING, such as a failed attempt, updates
                    // lastVpnStatus without the disconnected toast.
                    if (!"CONNECTING".equals(lastVpnStatus)) {
                        Toast.makeText(this, "❌ VPN Disconnected", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "STOPPING":
                    Toast.makeText(this, "⏹️ Stopping VPN...", Toast.LENGTH_SHORT).show();
                    break;
            }
            lastVpnStatus = normalizedStatus;
        }
        
        // Unrecognised statuses are shown as received and keep whatever colour the text already
        // had; GETTING STARTED, for example, keeps the previous colour.
        switch (status) {
            case "CONECTANDO":
            case "CONNECTING":
                statusText.setTextColor(Color.parseColor("#FF0A31FD"));
                statusText.setText("CONNECTING");
                break;
            case "CONNECTED":
            case "CONECTADO":
                statusText.setTextColor(Color.parseColor("#0AD814"));
                statusText.setText("CONNECTED");
                break;
            case "DESCONECTADO":
            case "DISCONNECTED":
                statusText.setTextColor(Color.parseColor("#F71A0A"));
                statusText.setText("DISCONNECTED");
                break;
            case "STOPPING":
            case "PARANDO":
                statusText.setTextColor(Color.parseColor("#FFA500"));
                statusText.setText("STOPPING");
                break;
            default:
                statusText.setText(status);
                break;
        }
    }

    /**
     * Stops the tracker, the refresh loop and the queued delayed checks first, so none of them
     * runs after teardown. Each receiver is unregistered in its own try block, so one failure does
     * not leave the others registered, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (firebaseManager != null) {
            firebaseManager.setUserInactive();
        }
        
        stopDataUsageTracking();
        stopStatusUpdates();
        
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        
        // Releases only a lock that is held; releasing one that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        try {
            if (updateViewsReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(updateViewsReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (vpnStatusReceiver != null) {
                unregisterReceiver(vpnStatusReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        super.onDestroy();
    }

    /**
     * Logs and returns false, leaving the close itself to the library.
     */
    @Override
    public boolean onClose(int id, Window window) {
        Log.d(TAG, "onClose called - closing window");
        return false;
    }

    /**
     * Takes fresh baselines on every call. TrafficStats totals count all traffic on the device, so
     * the figures shown are all traffic since this call, not only the tunnel's. Example: a
     * baseline of 10,000,000 received bytes and a later total of 10,524,288 show 524,288 bytes as
     * 512.00 KB.
     */
    private void startDataUsageTracking() {
        // Drop any previous tracker so only one runnable keeps posting
        if (dataUsageRunnable != null) {
            dataUsageHandler.removeCallbacks(dataUsageRunnable);
        }
        
        startRxBytes = TrafficStats.getTotalRxBytes();
        startTxBytes = TrafficStats.getTotalTxBytes();
        
        dataUsageRunnable = new Runnable() {
            @Override
            public void run() {
                updateDataUsage();
                dataUsageHandler.postDelayed(this, DATA_USAGE_UPDATE_INTERVAL);
            }
        };
        dataUsageHandler.post(dataUsageRunnable);
    }

    /**
     * Clearing the field lets updateUIBasedOnVpnStatus tell that no tracker is running.
     */
    private void stopDataUsageTracking() {
        if (dataUsageRunnable != null) {
            dataUsageHandler.removeCallbacks(dataUsageRunnable);
            dataUsageRunnable = null;
        }
    }

    /**
     * Each tick also refreshes the tethering panel, so the panel's address is rescanned every two
     * seconds, but only while tracking runs.
     */
    private void updateDataUsage() {
        if (downloadData == null || uploadData == null) return;
        
        long currentRxBytes = TrafficStats.getTotalRxBytes();
        long currentTxBytes = TrafficStats.getTotalTxBytes();
        
        long downloadBytes = currentRxBytes - startRxBytes;
        long uploadBytes = currentTxBytes - startTxBytes;
        
        downloadData.setText(formatBytes(downloadBytes));
        uploadData.setText(formatBytes(uploadBytes));
        
        updateTetheringInfo();
    }

    /**
     * Picks the largest unit that is still below the value, in binary steps of 1024. Example: 1023
     * gives 1023 B, 1536 gives 1536 / 1024.0 = 1.50 KB, and 5,242,880 gives 5.00 MB. A negative
     * value falls into the first branch. 1024 * 1024 * 1024 is 1,073,741,824, within int range, so
     * the int thresholds compare correctly with the long. String.format uses the default locale,
     * so the decimal separator may be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Updates the tethering information panel on the MAIN screen
     * This shows both ON and OFF states
     */
    private void updateTetheringInfo() {
        // Shows the main panel whenever the tethering preference is on, whether or not the VPN is
        // connected; vpnConnected changes only the log wording. Any exception is caught and
        // logged, so the data runnable that calls this still reaches its repost.
        try {
            boolean tetheringEnabled = app_prefs.getBoolean("IS_ENABLE_TETHERING", false);
            String currentStatus = SecondVPN.getCurrentVpnStatus();
            boolean vpnConnected = "CONNECTED".equals(currentStatus) || "CONECTADO".equals(currentStatus);
            
            // Show the info panel if Tethering is ON
            if (tetheringEnabled && tetheringInfoLayout != null) {
                
                // Rescanned on every call rather than cached, so a hotspot turned on later is
                // picked up at the next tick.
                String deviceIp = getDeviceIpForTethering();
                // TunnelManager's fixed proxy port. The settings page text and the instruction
                // steps also name it in words, and must change with it.
                String currentPort = String.valueOf(TunnelManager.PROXY_PORT);
                
                // A null or empty address shows Waiting... but still shows the port, and the panel
                // stays visible.
                if (deviceIp != null && !deviceIp.isEmpty()) {
                    tetheringIpText.setText(deviceIp);
                    tetheringPortText.setText(currentPort);
                    
                    if (proxyConfigText != null) {
                        String configInstructions = "Hostname: " + deviceIp + "\nPort: " + currentPort;
                        proxyConfigText.setText(configInstructions);
                    }
                    
                    tetheringInfoLayout.setVisibility(View.VISIBLE);
                    
                    Log.d(TAG, "Tethering " + (vpnConnected ? "ACTIVE" : "READY") + 
                          " - Proxy: " + deviceIp + ":" + currentPort);
                    
                } else {
                    tetheringIpText.setText("Waiting...");
                    tetheringPortText.setText(currentPort);
                    tetheringInfoLayout.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Tethering enabled but waiting for IP address");
                }
            }
            else if (!tetheringEnabled && tetheringInfoLayout != null) {
                // Hides the panel when the preference is off.
                tetheringInfoLayout.setVisibility(View.GONE);
            }
            
            // Also update the settings page tethering info box
            updateSettingsTetheringInfo();
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating tethering info: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gets the device's IP address in the tethering network
     * This is the IP that other devices will see when connecting to your hotspot
     */
    private String getDeviceIpForTethering() {
        try {
            String hotspotIp = null;
            String wlanIp = null;
            String anyLocalIp = null;
            
            // Get all network interfaces
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skip interfaces that are not up
                if (!iface.isUp()) {
                    continue;
                }
                
                // Lower-cased so the name checks below ignore case.
                String ifaceName = iface.getName().toLowerCase();
                
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    String ip = addr.getHostAddress();
                    
                    if (ip == null || ip.contains(":") || ip.contains("127.0.0.1")) {
                        continue;
                    }
                    
                    // Priority 1: Hotspot interface (ap0, swlan0, softap0) - highest priority
                    if (ifaceName.contains("ap") || ifaceName.contains("swlan") || 
                        ifaceName.contains("softap") || ifaceName.equals("wlan1") ||
                        ip.startsWith("192.168.43.")) {
                        // The name check is a substring test, so any name containing 'ap' lands
                        // here, as does any address starting 192.168.43. on any interface.
                        hotspotIp = ip;
                    }
                    // Priority 2: Main WLAN interface (wlan0 or wlanX)
                    else if (ifaceName.equals("wlan0") || ifaceName.startsWith("wlan")) {
                        // Reached only for names not matched above, so wlan1 never lands in this
                        // slot.
                        wlanIp = ip;
                    }
                    // Priority 3: Any private IP (192.168.x.x, 10.x.x.x, 172.x.x.x)
                    else if (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("172.")) {
                        anyLocalIp = ip;
                    }
                }
            }
            
            // Return in priority order
            if (hotspotIp != null) {
                return hotspotIp;
            }
            if (wlanIp != null) {
                return wlanIp;
            }
            if (anyLocalIp != null) {
                return anyLocalIp;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting tethering IP: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Updates the tethering info box in the settings page
     */
    private void updateSettingsTetheringInfo() {
        // Returns at once until the settings page has created its proxy box. Otherwise it rescans
        // the address and shows it, or Enable Hotspot when none is found; the port is the
        // TunnelManager constant in both cases.
        try {
            if (settingsTetheringIpText == null || settingsTetheringPortText == null) {
                return;
            }
            
            String deviceIp = getDeviceIpForTethering();
            
            if (deviceIp != null && !deviceIp.isEmpty()) {
                settingsTetheringIpText.setText(deviceIp);
                settingsTetheringPortText.setText(String.valueOf(TunnelManager.PROXY_PORT));
            } else {
                settingsTetheringIpText.setText("Enable Hotspot");
                settingsTetheringPortText.setText(String.valueOf(TunnelManager.PROXY_PORT));
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating settings tethering info: " + e.getMessage());
        }
    }

    /**
     * Reuses the tracker's baselines; if tracking never started in this window they are still 0,
     * so the figures are device totals since boot. A running VPN gets one status colour for
     * connected, another for connecting and a third for anything else. A stopped VPN shows zeros
     * and DISCONNECTED in that third colour.
     */
    private void updateStatisticsView(View view) {
        TextView statsDownload = view.findViewById(R.id.statsDownload);
        TextView statsUpload = view.findViewById(R.id.statsUpload);
        TextView statsStatus = view.findViewById(R.id.statsStatus);
        
        if (SecondVPN.isVpnRunning()) {
            long currentRxBytes = TrafficStats.getTotalRxBytes();
            long currentTxBytes = TrafficStats.getTotalTxBytes();
            
            long downloadBytes = currentRxBytes - startRxBytes;
            long uploadBytes = currentTxBytes - startTxBytes;
            
            statsDownload.setText(formatBytes(downloadBytes));
            statsUpload.setText(formatBytes(uploadBytes));
            
            String status = SecondVPN.getCurrentVpnStatus();
            statsStatus.setText(status);
            
            if ("CONNECTED".equals(status) || "CONECTADO".equals(status)) {
                statsStatus.setTextColor(Color.parseColor("#4CAF50"));
            } else if ("CONECTANDO".equals(status) || "CONNECTING".equals(status)) {
                statsStatus.setTextColor(Color.parseColor("#FF9800"));
            } else {
                statsStatus.setTextColor(Color.parseColor("#F44336"));
            }
        } else {
            statsDownload.setText("0 B");
            statsUpload.setText("0 B");
            statsStatus.setText("DISCONNECTED");
            statsStatus.setTextColor(Color.parseColor("#F44336"));
        }
    }
}
