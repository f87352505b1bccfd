/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry here
 * serves. A small working floating-window service on WindowManager with only the members that
 * this app calls or overrides, written from those callers.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Each window has an id. The show intent (show, getShowIntent) builds the window for its id, lets
 * createAndAttachView fill it, puts it on the screen as an overlay and keeps the service in the
 * foreground with the persistent notification. hide takes it off the screen and posts the hidden
 * notification, whose intent shows it again; close removes it and stops the service once no
 * window is left.
 */
public abstract class StandOutWindow extends Service {
    public static final int DEFAULT_ID = 0;
    public static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String EXTRA_ID = "id";
    private static final String CHANNEL_ID = "standout";
    private static final int PERSISTENT_NOTIFICATION_ID = 1000;
    private static final int HIDDEN_NOTIFICATION_ID_BASE = 2000;

    private final SparseArray<Window> windows = new SparseArray<>();
    private WindowManager windowManager;
    private NotificationManager notificationManager;

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        // The data makes each window's intent distinct, so their PendingIntents do not merge.
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id)
                .setData(Uri.parse("standout://" + cls.getName() + "/" + id));
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    public String getTitle(int id) {
        return getAppName();
    }

    public int getFlags(int id) {
        return 0;
    }

    public boolean isDisableMove(int id) {
        return false;
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public int getHiddenIcon() {
        return getAppIcon();
    }

    public String getHiddenNotificationTitle(int id) {
        return getAppName();
    }

    public String getHiddenNotificationMessage(int id) {
        return "";
    }

    public Intent getHiddenNotificationIntent(int id) {
        return null;
    }

    /** Return true to keep the window open. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getAppName(), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This stub acts only on the show action and ignores any other intent. The StandOut
        // library's service also handles hide, close and close-all actions sent to it through
        // intents.
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            showWindow(intent.getIntExtra(EXTRA_ID, DEFAULT_ID));
        }
        return START_NOT_STICKY;
    }

    private void showWindow(int id) {
        Window window = windows.get(id);
        if (window == null) {
            window = new Window(this, id);
            createAndAttachView(id, window);
            windows.put(id, window);
        }
        if (window.isWindowShown()) return;
        windowManager.addView(window, getParams(id, window));
        window.setWindowShown(true);
        notificationManager.cancel(HIDDEN_NOTIFICATION_ID_BASE + id);
        startForeground(PERSISTENT_NOTIFICATION_ID, notification(getAppIcon(),
                getPersistentNotificationTitle(id), getPersistentNotificationMessage(id),
                getPersistentNotificationIntent(id), id));
    }

    public final void hide(int id) {
        Window window = windows.get(id);
        // Without FLAG_WINDOW_HIDE_ENABLE, this stub returns and leaves the window on the screen.
        // The StandOut library closes the window instead in that case.
        if (window == null || !window.isWindowShown() || (getFlags(id) & StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) == 0) return;
        windowManager.removeView(window);
        window.setWindowShown(false);
        notificationManager.notify(HIDDEN_NOTIFICATION_ID_BASE + id, notification(getHiddenIcon(),
                getHiddenNotificationTitle(id), getHiddenNotificationMessage(id),
                getHiddenNotificationIntent(id), id));
    }

    public final void close(int id) {
        Window window = windows.get(id);
        if (window == null || onClose(id, window)) return;
        if (window.isWindowShown()) windowManager.removeView(window);
        window.setWindowShown(false);
        windows.remove(id);
        notificationManager.cancel(HIDDEN_NOTIFICATION_ID_BASE + id);
        if (windows.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    public void updateViewLayout(View view, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(view, params);
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < windows.size(); i++) {
            Window window = windows.valueAt(i);
            if (window.isWindowShown()) windowManager.removeView(window);
            notificationManager.cancel(HIDDEN_NOTIFICATION_ID_BASE + window.id);
        }
        windows.clear();
        super.onDestroy();
    }

    private Notification notification(int icon, String title, String message, Intent intent, int id) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(message);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getService(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** A floating window's size and place; Integer.MIN_VALUE for x or y centres it on that axis. */
    public static class StandOutLayoutParams extends WindowManager.LayoutParams {
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            gravity = Gravity.TOP | Gravity.LEFT;
            x = xpos == Integer.MIN_VALUE ? (metrics.widthPixels - w) / 2 : xpos;
            y = ypos == Integer.MIN_VALUE ? (metrics.heightPixels - h) / 2 : ypos;
        }
    }
}
