/*
 * Keeps an in-memory copy of app log entries, filters it by level and search text, and renders
 * each entry as one styled text row in a RecyclerView. Entries arrive from the log manager through
 * newLog and onClear, which only post messages to a Handler; handleMessage then changes the lists
 * and notifies the view, so list changes happen on the Handler's thread. allEntries holds
 * everything received, up to a cap, and currentEntries is the filtered subset that positions and
 * counts refer to. Setters that change the filter or rendering post a message rather than
 * refreshing directly. Call dispose when done so the manager drops this listener.
 */
package com.alnenia.j5pro.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.R;
import com.alnenia.j5pro.logs.AppLogManager;
import com.alnenia.j5pro.logs.LogItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.LogViewHolder>
        implements AppLogManager.LogListener, Handler.Callback, View.OnTouchListener {

    /**
     * Message codes for handleMessage; MESSAGE_NEWLOGLEVEL is also used by setSearchQuery because
     * both only need the filtered list rebuilt.
     */
    private static final int MESSAGE_NEWLOG = 0;
    private static final int MESSAGE_CLEARLOG = 1;
    private static final int MESSAGE_NEWTS = 2;
    private static final int MESSAGE_NEWLOGLEVEL = 3;

    /**
     * When allEntries grows past this, addLogMessage drops the oldest 50 entries.
     */
    private static final int MAX_STORED_LOG_ENTRIES = 1000;

    public static final int TIME_FORMAT_NONE = 0;
    public static final int TIME_FORMAT_SHORT = 1;
    public static final int TIME_FORMAT_ISO = 2;

   //messages
    private Vector<LogItem> allEntries = new Vector<>();
    /**
     * Filtered subset of allEntries in the same order; all adapter positions index this list.
     */
    private Vector<LogItem> currentEntries = new Vector<>();
    /**
     * Own copy of the registered observers, kept in step by the register and unregister overrides.
     */
    private Vector<RecyclerView.AdapterDataObserver> observers = new Vector<>();

    private final Context mContext;
    private Handler mHandler;
    private final LinearLayoutManager mLayoutManager;
    private int mTimeFormat = TIME_FORMAT_SHORT;
    /**
     * An entry is shown only when its level number is at most this value.
     */
    private int mLogLevel = AppLogManager.LogLevel.VERBOSE.getInt();
    private boolean mLockAutoScroll = false;
    private String mSearchQuery = null;
    private boolean renderHtml = true;

    public LogsAdapter(LinearLayoutManager layoutManager, Context context) {
        // The application context is kept so the adapter does not hold on to the dialog's context.
        this.mContext = context.getApplicationContext();
        this.mLayoutManager = layoutManager;
        initLogBuffer();

        // Handler(Callback) binds to the Looper of the constructing thread, so messages posted by
        // newLog from whatever thread calls it are handled there.
        if (mHandler == null)
            mHandler = new Handler(this);

        // From here on the manager may call newLog and onClear; dispose undoes this.
        AppLogManager.addLogListener(this);
        setHasStableIds(true);
    }

    public void dispose() {
        AppLogManager.removeLogListener(this);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, String text);
        void onItemLongClick(View view, int position, String text);
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setRenderHtml(boolean render) {
        this.renderHtml = render;
        // Posting MESSAGE_NEWTS only rebinds rows, so the new rendering mode takes effect on the
        // next refresh.
        if (mHandler != null)
            mHandler.sendEmptyMessage(MESSAGE_NEWTS);
    }

    /**
     * Reloads from the manager's full log, replacing anything received before, then re-filters;
     * used at construction and after a clear.
     */
    private void initLogBuffer() {
        allEntries.clear();
        Collections.addAll(allEntries, AppLogManager.getAllLogs());
        rebuildCurrentEntries();
    }

    private void rebuildCurrentEntries() {
        currentEntries.clear();
        // A whitespace-only query means no text filter, but a real query is matched as given,
        // untrimmed, as a case-insensitive substring of the entry's message.
        boolean hasQuery = mSearchQuery != null && !mSearchQuery.trim().isEmpty();
        String lower = hasQuery ? mSearchQuery.toLowerCase(Locale.getDefault()) : null;

        for (LogItem li : allEntries) {
            // With a query, an entry must pass the level check and contain the query; entries
            // whose message is null never match a query.
            if (li.getLogLevel().getInt() <= mLogLevel) {
                if (hasQuery) {
                    String msg = li.getString(mContext);
                    if (msg != null && msg.toLowerCase(Locale.getDefault()).contains(lower))
                        currentEntries.add(li);
                } else {
                    currentEntries.add(li);
                }
            }
        }
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_log_drawer, parent, false);
        // onTouch returns false, so touches still reach normal click handling.
        v.setOnTouchListener(this);
        return new LogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        LogItem li = currentEntries.get(position);

        // Row text is "[time] " in bold (left out when the time format gives an empty string),
        // then the bold level badge and a dash, then the message body, e.g. "[14:05] ⚠️ — Disk
        // low".
        String time = formatTime(li.getLogtime(), mTimeFormat);
        CharSequence msgBody = renderMessage(li.getString(mContext));

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (!time.isEmpty()) {
            int s = ssb.length();
            ssb.append("[").append(time).append("] ");
            ssb.setSpan(new StyleSpan(Typeface.BOLD), s, ssb.length(), 0);
        }

        String badge = levelBadge(li.getLogLevel());
        int bStart = ssb.length();
        ssb.append(badge).append(" — ");
        ssb.setSpan(new StyleSpan(Typeface.BOLD), bStart, ssb.length(), 0);

        ssb.append(msgBody);

        holder.textLog.setText(ssb);
        // The whole row, prefix included, takes the level's color.
        holder.textLog.setTextColor(getColorForLevel(li.getLogLevel().getInt()));

        // The listeners capture the position and plain text from this bind and are replaced on
        // each rebind.
        final String clickText = ssb.toString();

        // Handle clicks
        holder.textLog.setOnClickListener(v -> {
            if (itemClickListener != null)
                itemClickListener.onItemClick(v, position, clickText);
        });

        // Handle long clicks
        holder.textLog.setOnLongClickListener(v -> {
            if (itemClickListener != null)
                itemClickListener.onItemLongClick(v, position, clickText);
            return true;
        });
    }

    private CharSequence renderMessage(String raw) {
        if (raw == null) return "";

        // Removes heading tags and turns strong tags into <b> and </b>. Every br variant becomes
        // <br/> before parsing.
        String cleaned = raw.replaceAll("(?i)</?h\\d[^>]*>", "")
                .replaceAll("(?i)<(/?)strong[^>]*>", "<$1b>")
                .replaceAll("(?i)<\\s*br\\s*/?>", "<br/>");

        if (renderHtml) {
            SpannableStringBuilder spanned = new SpannableStringBuilder(
                    HtmlCompat.fromHtml(cleaned, HtmlCompat.FROM_HTML_MODE_LEGACY));
            // Three or more consecutive newline characters become one blank line, keeping the
            // spans. Only the plain branch also trims.
            Matcher blankRun = Pattern.compile("[\\n\\r]{3,}").matcher(spanned);
            // The matcher is reset after each replacement because replacing shortens the text and
            // shifts later offsets; "a\n\n\n\nb" becomes "a\n\nb", and the two-newline result
            // cannot match again, so the loop ends.
            while (blankRun.find()) {
                spanned.replace(blankRun.start(), blankRun.end(), "\n\n");
                blankRun.reset(spanned);
            }
            return spanned;
        } else {
            String plain = HtmlCompat.fromHtml(cleaned, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            // In plain mode the spans are dropped and leading and trailing whitespace is trimmed.
            return plain.replaceAll("[\\n\\r]{3,}", "\n\n").trim();
        }
    }

    /**
     * Thresholds run from most severe down and the first bound the level does not exceed wins; a
     * level above VERBOSE gets the last badge.
     */
    private String levelBadge(AppLogManager.LogLevel level) {
        if (level.getInt() <= AppLogManager.LogLevel.ERROR.getInt()) return "⛔";
        if (level.getInt() <= AppLogManager.LogLevel.WARNING.getInt()) return "⚠️";
        if (level.getInt() <= AppLogManager.LogLevel.INFO.getInt()) return "ℹ️";
        if (level.getInt() <= AppLogManager.LogLevel.VERBOSE.getInt()) return "🔍";
        return "🐞";
    }

    private int getColorForLevel(int level) {
        // Same thresholds as levelBadge, returned as opaque ARGB colors.
        if (level <= AppLogManager.LogLevel.ERROR.getInt()) return 0xFFd32f2f;
        if (level <= AppLogManager.LogLevel.WARNING.getInt()) return 0xFFf57c00;
        if (level <= AppLogManager.LogLevel.INFO.getInt()) return 0xFF1976d2;
        if (level <= AppLogManager.LogLevel.VERBOSE.getInt()) return 0xFF455a64;
        return 0xFF2e7d32;
    }

    @Override
    public int getItemCount() {
        return currentEntries.size();
    }

    @Override
    public long getItemId(int position) {
        // With stable ids turned on in the constructor, RecyclerView uses this id to match rows
        // across refreshes.
        return currentEntries.get(position).hashCode();
    }

    public boolean isEmpty() {
        return currentEntries.isEmpty();
    }

    public LogItem getItem(int position) {
        // Out-of-range positions return null instead of throwing; getItemLogText turns that into
        // an empty string.
        if (position >= 0 && position < currentEntries.size()) {
            return currentEntries.get(position);
        }
        return null;
    }

    /**
     * Produces the same text as a bound row, but without spans because the body is concatenated
     * into a String; DrawerLog uses it to copy entries.
     */
    public String getItemLogText(int position, Context context) {
        LogItem item = getItem(position);
        if (item == null) return "";

        String time = formatTime(item.getLogtime(), mTimeFormat);
        CharSequence body = renderMessage(item.getString(context));
        String badge = levelBadge(item.getLogLevel());

        String prefix = (time.isEmpty() ? "" : "[" + time + "] ") + badge + " — ";
        return prefix + body;
    }

    public void clearLog() {
        // Only forwards to the manager; the lists change when the manager's onClear callback
        // arrives.
        AppLogManager.clearLog();
    }

    public void scrollToLastPosition() {
        mLayoutManager.scrollToPosition(getItemCount() > 0 ? getItemCount() - 1 : 0);
    }

    public void setLogLevel(int levelInt) {
        this.mLogLevel = levelInt;
        // Only the threshold changes here; the rebuild and refresh happen when the Handler
        // processes the message.
        mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);
    }

    public void setTimeFormat(int timeFormat) {
        this.mTimeFormat = timeFormat;
        mHandler.sendEmptyMessage(MESSAGE_NEWTS);
    }

    /**
     * When locked, new entries still appear but the list no longer jumps to the newest one.
     */
    public void setAutoScrollLocked(boolean locked) {
        mLockAutoScroll = locked;
    }

    public void setSearchQuery(String query) {
        // A null or whitespace-only query clears the text filter.
        mSearchQuery = query != null && query.trim().isEmpty() ? null : query;
        mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);
    }

    public boolean exportTo(Context ctx, Uri uri) {
        // Passes the current time format to the manager; the level and search filters are not
        // passed.
        return AppLogManager.exportLogs(ctx, uri, mTimeFormat);
    }

    //Handler handling

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MESSAGE_NEWLOG: {
                // The entry travels as a Parcelable under the key "logmessage", as packed by
                // newLog.
                LogItem li = msg.getData().getParcelable("logmessage");
                if (li != null && addLogMessage(li)) {
                    notifyObserversChanged();
                    // Refreshes and scrolls only when the entry changed the visible list.
                    if (!mLockAutoScroll) scrollToLastPosition();
                }
                break;
            }
            case MESSAGE_CLEARLOG:
                // After a clear, the full log is reloaded from the manager instead of just
                // emptying the lists.
                initLogBuffer();
                notifyObserversChanged();
                break;

            case MESSAGE_NEWTS:
                // Nothing to rebuild; rows rebind with the current time format and rendering mode.
                notifyObserversChanged();
                break;

            case MESSAGE_NEWLOGLEVEL:
                rebuildCurrentEntries();
                notifyObserversChanged();
                break;

            default:
                // Unknown codes return false so the Handler treats the message as unhandled.
                return false;
        }
        return true;
    }

    private void notifyObserversChanged() {
        for (RecyclerView.AdapterDataObserver o : observers)
            o.onChanged();
        notifyDataSetChanged();
    }

    private boolean addLogMessage(LogItem li) {
        // The new entry is always stored, even if the filters hide it.
        allEntries.add(li);

        // At 1001 entries the copy starts from index 50, leaving 951, and currentEntries is
        // rebuilt in full; this path reports a change even when the new entry is filtered out.
        if (allEntries.size() > MAX_STORED_LOG_ENTRIES) {
            Vector<LogItem> old = allEntries;
            allEntries = new Vector<>(old.size());
            for (int i = 50; i < old.size(); i++)
                allEntries.add(old.elementAt(i));
            rebuildCurrentEntries();
            return true;
        }

        // Same level and search test as rebuildCurrentEntries, applied to the new entry alone so
        // the list is not rebuilt for each entry.
        if (li.getLogLevel().getInt() <= mLogLevel) {
            if (mSearchQuery != null && !mSearchQuery.trim().isEmpty()) {
                String msg = li.getString(mContext);
                if (msg != null && msg.toLowerCase(Locale.getDefault()).contains(
                        mSearchQuery.toLowerCase(Locale.getDefault()))) {
                    currentEntries.add(li);
                    return true;
                }
            } else {
                currentEntries.add(li);
                return true;
            }
        }
        // False means the visible list is unchanged, so handleMessage skips the refresh and the
        // scroll.
        return false;
    }

    @Override
    public void newLog(LogItem logMessage) {
        // Only packages the entry for the Handler; the lists are never touched on the caller's
        // thread.
        Message m = Message.obtain();
        m.what = MESSAGE_NEWLOG;
        Bundle b = new Bundle();
        b.putParcelable("logmessage", logMessage);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    @Override
    public void onClear() {
        mHandler.sendEmptyMessage(MESSAGE_CLEARLOG);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return false;
    }

    @Override
    public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        observers.add(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        observers.remove(observer);
    }

    //Format time

    private String formatTime(long epochMs, int tf) {
        return formatTimeStatic(mContext, epochMs, tf);
    }

    public static String formatTimeStatic(Context ctx, long epochMs, int tf) {
        // An empty string tells callers to leave out the bracketed time.
        if (tf == TIME_FORMAT_NONE) return "";

        Date d = new Date(epochMs);
        DateFormat fmt;

        // For 14:05:09, SHORT gives "14:05" and ISO gives the date then "14:05:09"; any other
        // value falls back to the system time format for ctx.
        if (tf == TIME_FORMAT_ISO)
            fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        else if (tf == TIME_FORMAT_SHORT)
            fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else
            fmt = android.text.format.DateFormat.getTimeFormat(ctx);

        return fmt.format(d);
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        /**
         * The single text view each row's built text is set into.
         */
        TextView textLog;

        LogViewHolder(View itemView) {
            super(itemView);
            textLog = itemView.findViewById(R.id.textLog);
        }
    }
}
