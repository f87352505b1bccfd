package com.alnenia.j5pro.logs;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alnenia.j5pro.drawer.LogsAdapter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's log, oldest entry first. Listeners hear of each new entry and of each clear, on the
 * thread that made the change.
 */
public class AppLogManager {
    private static final String TAG = "AppLogManager";

    /** Lower is more severe. */
    public enum LogLevel {
        ERROR(1), WARNING(2), INFO(3), VERBOSE(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getInt() {
            return level;
        }
    }

    public interface LogListener {
        void newLog(LogItem logItem);

        void onClear();
    }

    private static final List<LogItem> logs = new ArrayList<>();
    private static final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    public static void addLog(String message) {
        LogItem item = new LogItem(message, System.currentTimeMillis(), LogLevel.INFO);
        synchronized (logs) {
            logs.add(item);
        }
        for (LogListener listener : listeners) {
            listener.newLog(item);
        }
    }

    public static LogItem[] getAllLogs() {
        synchronized (logs) {
            return logs.toArray(new LogItem[0]);
        }
    }

    public static void clearLog() {
        synchronized (logs) {
            logs.clear();
        }
        for (LogListener listener : listeners) {
            listener.onClear();
        }
    }

    public static void addLogListener(LogListener listener) {
        listeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        listeners.remove(listener);
    }

    /** Writes every entry as one line, its time in the given LogsAdapter time format. */
    public static boolean exportLogs(Context context, Uri uri, int timeFormat) {
        StringBuilder text = new StringBuilder();
        for (LogItem item : getAllLogs()) {
            String time = LogsAdapter.formatTimeStatic(context, item.getLogtime(), timeFormat);
            text.append(time.isEmpty() ? "" : "[" + time + "] ").append(item.getString(context)).append('\n');
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) return false;
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Export failed: " + e.getMessage());
            return false;
        }
    }
}
