/*
 * Robolectric tests for the log drawer. The first test drives the whole activity: it pushes a log
 * line in by broadcast and presses the dialog's copy, clear and exit buttons. The other tests work
 * on a LogsAdapter directly, against the static AppLogManager store that all tests share. Each
 * adapter test clears that store through adapter() and disposes the adapter at the end. The tests
 * idle the main looper before each count check, so that work posted to it has run.
 */
package com.alnenia.j5pro.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.AppHost;
import com.alnenia.j5pro.MainActivity;
import com.alnenia.j5pro.R;
import com.alnenia.j5pro.logs.AppLogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the shared store before building the adapter, so every count starts from zero no
     * matter what earlier tests logged.
     */
    private LogsAdapter adapter() {
        AppLogManager.clearLog();
        return new LogsAdapter(new LinearLayoutManager(context), context);
    }

    private static void idle() {
        // Runs the tasks queued on Robolectric's main looper, so posted work finishes before the
        // next assertion reads the adapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logDialogShowsCopiesAndClears() {
        AppHost host = new AppHost();
        // Cleared before launch so the dialog's list starts empty and the single broadcast line
        // becomes row 0.
        AppLogManager.clearLog();
        MainActivity activity = host.launch();
        // The drawer is found by its fragment tag, and the test expects its dialog to be showing
        // right after launch.
        DrawerLog drawer = (DrawerLog) activity.getSupportFragmentManager().findFragmentByTag("logs");
        // getRootView climbs from the list to the dialog's top view, where the copy, clear and
        // exit buttons are looked up.
        View view = drawer.getDialog().findViewById(R.id.recyclerLog).getRootView();
        RecyclerView list = view.findViewById(R.id.recyclerLog);

        // a line from the tunnel, as the floating window receives it
        host.app.sendBroadcast(new Intent("com.monaflix.proj5.VPN_LOG_UPDATE").setPackage(host.app.getPackageName())
                .putExtra("log_message", "TCP to <b>proxy</b>"));
        // Lets the broadcast be delivered and the list laid out before its count and first row are
        // read.
        host.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // its markup shows as formatting
        Spanned row = (Spanned) ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textLog)).getText();
        int proxy = row.toString().indexOf("proxy");
        // The bold span is expected to cover "proxy" and end right after its five letters, so the
        // <b> tags became a StyleSpan rather than literal text.
        StyleSpan[] bold = row.getSpans(proxy, row.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(proxy + 5, row.getSpanEnd(bold[0]));

        view.findViewById(R.id.copyAllLog).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy drops the markup. It is expected to be one line: a two-digit, colon, two-digit
        // time in brackets, an info icon, a dash and the message, then a newline.
        assertTrue(copied, copied.matches("\\[\\d\\d:\\d\\d] ℹ️ — TCP to proxy\n"));

        view.findViewById(R.id.clearLog).performClick();
        host.settle();
        // Clear empties both the shared store and the rows the list shows.
        assertEquals(0, AppLogManager.getAllLogs().length);
        assertEquals(0, list.getAdapter().getItemCount());

        view.findViewById(R.id.exitlog).performClick();
        host.settle();
        // Exit removes the drawer fragment from the activity.
        assertFalse(drawer.isAdded());
    }

    @Test
    public void levelAndSearchFiltersChooseTheEntries() {
        LogsAdapter adapter = adapter();
        AppLogManager.addLog("alpha connected");
        AppLogManager.addLog("beta failed");
        idle();
        assertEquals(2, adapter.getItemCount());

        // At WARNING neither line shows, and neither does one added afterwards, so the entries
        // addLog makes are filtered out at that level.
        adapter.setLogLevel(AppLogManager.LogLevel.WARNING.getInt());
        idle();
        assertEquals(0, adapter.getItemCount());
        AppLogManager.addLog("gamma");
        idle();
        assertEquals(0, adapter.getItemCount());

        adapter.setLogLevel(AppLogManager.LogLevel.VERBOSE.getInt());
        // The search ignores case: "BETA" matches "beta failed".
        adapter.setSearchQuery("BETA");
        idle();
        assertEquals(1, adapter.getItemCount());
        assertTrue(adapter.getItemLogText(0, context).endsWith("beta failed"));
        // A query of only spaces counts as no filter, so all three entries, gamma included, show
        // again.
        adapter.setSearchQuery("   ");
        idle();
        assertEquals(3, adapter.getItemCount());
        adapter.dispose();
    }

    @Test
    public void pastAThousandEntriesTheOldestFiftyGo() {
        LogsAdapter adapter = adapter();
        // With 1001 entries the count passes 1000, and 951 remain, entries 50 through 1000, so the
        // fifty oldest (0 to 49) were dropped in one trim.
        for (int i = 0; i < 1001; i++) AppLogManager.addLog("entry " + i);
        idle();
        assertEquals(951, adapter.getItemCount());
        assertTrue(adapter.getItemLogText(0, context).endsWith("entry 50"));
        assertTrue(adapter.getItemLogText(950, context).endsWith("entry 1000"));
        adapter.dispose();
    }

    @Test
    public void exportWritesOneLinePerEntryInTheTimeFormat() throws Exception {
        LogsAdapter adapter = adapter();
        AppLogManager.addLog("first");
        AppLogManager.addLog("second");
        // The later checks read the same file after each export and expect it to hold only that
        // export's output.
        File file = File.createTempFile("logs", ".txt");
        assertTrue(adapter.exportTo(context, Uri.fromFile(file)));
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        // The default time format puts a bracketed two-digit, colon, two-digit prefix and a space
        // before the message, with no icon, unlike the clipboard copy.
        assertTrue(lines[0], lines[0].matches("\\[\\d\\d:\\d\\d] first"));

        // The ISO format widens the prefix to a full date with seconds; the second line's stamp is
        // only checked to be bracketed.
        adapter.setTimeFormat(LogsAdapter.TIME_FORMAT_ISO);
        assertTrue(adapter.exportTo(context, Uri.fromFile(file)));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] first\n\\[[^]]+] second\n"));
        // With no time format only the messages remain, each ending in a newline.
        adapter.setTimeFormat(LogsAdapter.TIME_FORMAT_NONE);
        assertTrue(adapter.exportTo(context, Uri.fromFile(file)));
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        Uri full = Uri.parse("content://documents/full.txt");
        // Robolectric's content resolver shadow hands out this stream for the content URI. Its
        // first write throws, and exportTo is expected to report false rather than throw.
        shadowOf(context.getContentResolver()).registerOutputStream(full, new java.io.OutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                throw new java.io.IOException("No space left on device");
            }
        });
        assertFalse(adapter.exportTo(context, full));
        adapter.dispose();
    }
}
