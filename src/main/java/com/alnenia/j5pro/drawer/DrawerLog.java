/*
 * Shows the app's log entries in a dialog that touches outside it do not dismiss, built around a
 * RecyclerView fed by LogsAdapter, with buttons to copy all visible entries, clear the log and
 * close. onCreateDialog creates the adapter, which registers itself with the log manager and
 * receives new entries while the dialog lives. onDestroyView unregisters the adapter through
 * dispose. The copy and clear actions in onClick both go through the same adapter instance held in
 * mLogAdapter.
 */
package com.alnenia.j5pro.drawer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnenia.j5pro.MainActivity;
import com.alnenia.j5pro.R;

public class DrawerLog extends DialogFragment implements View.OnClickListener {

    /**
     * Created in onCreateDialog and released in onDestroyView; it is null until the dialog has
     * been built, which onClick and onDestroyView check for.
     */
    private LogsAdapter mLogAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's dialog comes from onCreateDialog; it can be null when the fragment is not
        // shown as a dialog, hence the check.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false); // Prevent dismissal when touched outside
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for the dialog
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.activity_logs, null);

        RecyclerView logList = view.findViewById(R.id.recyclerLog);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // The adapter keeps the layout manager so it can scroll to the newest entry itself, so it
        // must be the same instance attached to the list below.
        mLogAdapter = new LogsAdapter(layoutManager, requireContext());
        mLogAdapter.setRenderHtml(true);
        logList.setAdapter(mLogAdapter);
        logList.setLayoutManager(layoutManager);

        // Opens on the newest entry; with no entries it scrolls to position 0.
        mLogAdapter.scrollToLastPosition();

        ImageView copyLog, exitlog, clearLog;

        copyLog = view.findViewById(R.id.copyAllLog);
        exitlog = view.findViewById(R.id.exitlog);
        clearLog = view.findViewById(R.id.clearLog);

        // All three buttons share this fragment's onClick, which tells them apart by view id.
        copyLog.setOnClickListener(this);
        exitlog.setOnClickListener(this);
        clearLog.setOnClickListener(this);

        // Create and return the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLogAdapter != null)
            mLogAdapter.dispose();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Context ctx = requireContext();

        try {
            if (id == R.id.copyAllLog) {
                // getItemCount counts only the entries that pass the adapter's current level and
                // search filters, so the copy covers what the list shows.
                if (mLogAdapter == null || mLogAdapter.getItemCount() == 0) {
                    Toast.makeText(ctx, "No logs available to copy", Toast.LENGTH_SHORT).show();
                    return;
                }
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < mLogAdapter.getItemCount(); i++) {
                    // Each line gets the same "[time] badge — message" prefix as the list rows, as
                    // plain text, and ends with a newline, so three entries give three lines.
                    String logText = mLogAdapter.getItemLogText(i, ctx);
                    builder.append(logText).append("\n");
                }

                ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null) {
                    cb.setPrimaryClip(ClipData.newPlainText("All Logs", builder.toString()));
                    Toast.makeText(ctx, "All logs copied to clipboard", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, "Clipboard service unavailable", Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.clearLog) {
                if (mLogAdapter != null) {
                    // This asks the log manager to clear; the adapter reloads its own list only
                    // when the manager calls back onClear.
                    mLogAdapter.clearLog();
                    MainActivity.updateMainViews(ctx);
                    Toast.makeText(ctx, "Logs cleared", Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.exitlog) {
                // Close dialog
                dismiss();
            }

        } catch (Exception e) {
            // Any exception from the three actions is shown as a long toast with its message
            // instead of leaving onClick.
            Toast.makeText(ctx, "An error occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
