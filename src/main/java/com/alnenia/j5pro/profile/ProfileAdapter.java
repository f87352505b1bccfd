/*
 * Shows profiles in a RecyclerView as cards with the name, server, a mode chip and an extra chip,
 * and highlights the card whose id matches the selected id. Clicks on the card, the edit icon and
 * the delete icon go to a listener supplied by the host; the adapter never changes the list
 * itself. Replace both the list and the selection through updateProfiles, which rebinds every row.
 */
package com.alnenia.j5pro.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.alnenia.j5pro.R;

import java.util.List;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {

    /**
     * Each callback receives the Profile object that was bound to the row at its last bind.
     */
    public interface OnProfileActionListener {
        void onProfileSelected(Profile profile);
        void onEditProfile(Profile profile);
        void onDeleteProfile(Profile profile);
    }

    private final Context context;
    private List<Profile> profiles;
    /**
     * Compared with each profile's id during binding. When it is null, no card is highlighted.
     */
    private String selectedProfileId;
    private OnProfileActionListener actionListener;

    public ProfileAdapter(Context context, List<Profile> profiles, String selectedProfileId, OnProfileActionListener listener) {
        this.context = context;
        this.profiles = profiles;
        this.selectedProfileId = selectedProfileId;
        this.actionListener = listener;
        // Stable ids must be set before the adapter has observers, so this is done in the
        // constructor. They let RecyclerView match rows by id after notifyDataSetChanged.
        setHasStableIds(true);
    }

    public void updateProfiles(List<Profile> newProfiles, String newSelectedProfileId) {
        // The given list reference is kept as is. Later changes made to it outside the adapter
        // show up only after the next notify.
        this.profiles = newProfiles;
        this.selectedProfileId = newSelectedProfileId;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Derived from the String hashCode of the profile id, so a profile keeps the same item id
        // across updates, whatever its position.
        return profiles.get(position).getId().hashCode();
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_profile, parent, false);
        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        Profile profile = profiles.get(position);

        // Set Profile Name
        holder.profileName.setText(profile.getName());

        // Set SSH Server (raw)
        String server = profile.getSshServerDomain() != null ? profile.getSshServerDomain() : "";
        // A null or empty server is shown as a dash.
        holder.sshServer.setText(server.isEmpty() ? "—" : server);

        // Set Mode Chip
        String connectionMode = profile.getConnectionMode();
        // Only "MODO_HTTPS", ignoring case, shows TLS. Any other value, including null, shows
        // HTTP.
        String modeText = "MODO_HTTPS".equalsIgnoreCase(connectionMode) ? "TLS" : "HTTP";
        holder.tvMode.setText(modeText);

        // Set Extra Tag (Direct / Proxy / Payload→TLS / SNI)
        String extraText;
        // Any mode other than "MODO_HTTP", including null, uses the TLS labels. For example, a
        // null mode with payloadAfterTls false shows HTTP and SNI.
        if ("MODO_HTTP".equalsIgnoreCase(connectionMode)) {
            extraText = profile.isHttpDirect() ? "Direct" : "Proxy";
        } else {
            extraText = profile.isPayloadAfterTls() ? "Payload→TLS" : "SNI";
        }
        holder.tvExtra.setText(extraText);

        // Show selection indicator
        boolean isSelected = profile.getId() != null && profile.getId().equals(selectedProfileId);
        holder.selectionIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // The selected card is raised from 3 to 6 elevation, on top of the visible indicator.
        holder.cardView.setCardElevation(isSelected ? 6f : 3f);

        // Handle profile selection on card click
        holder.cardView.setOnClickListener(v -> {
            // With no listener, clicks do nothing.
            if (actionListener != null) {
                actionListener.onProfileSelected(profile);
            }
        });

        // Handle edit action
        holder.ivEdit.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onEditProfile(profile);
            }
        });

        // Handle delete action
        holder.ivDelete.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onDeleteProfile(profile);
            }
        });
    }

    @Override
    public int getItemCount() {
        return profiles != null ? profiles.size() : 0;
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        View selectionIndicator;
        TextView profileName;
        TextView sshServer;
        Chip tvMode;
        Chip tvExtra;
        ImageView ivEdit;
        ImageView ivDelete;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.profile_card);
            selectionIndicator = itemView.findViewById(R.id.selection_indicator);
            profileName = itemView.findViewById(R.id.profile_name);
            sshServer = itemView.findViewById(R.id.profile_ssh_server);
            tvMode = itemView.findViewById(R.id.tv_mode);
            tvExtra = itemView.findViewById(R.id.tv_extra);
            ivEdit = itemView.findViewById(R.id.iv_edit);
            ivDelete = itemView.findViewById(R.id.iv_delete);
        }
    }
}
