/*
 * Lists in-app notification texts in a RecyclerView and forwards taps to the fragment's bound
 * service. New lists go through AsyncListDiffer, which compares them to the current list off the
 * main thread using DIFF_CALLBACK and then sends item changes to this adapter. Item count and
 * binding both read the differ's current list, so they always agree with what has been dispatched.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import notification.NotificationItem;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Items match by notificationId, and a matching item is rebound only if its text changed.
     * getText must not return null, or equals fails.
     */
    public static final DiffUtil.ItemCallback<NotificationItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<NotificationItem>() {
        @Override
        public boolean areContentsTheSame(NotificationItem oldItem, NotificationItem newItem) {
            return oldItem.getText().equals(newItem.getText());
        }

        @Override
        public boolean areItemsTheSame(NotificationItem oldItem, NotificationItem newItem) {
            return oldItem.notificationId == newItem.notificationId;
        }
    };

    BaseFragment fragment;

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.text);
        }
    }

    private final AsyncListDiffer<NotificationItem>
            differ = new AsyncListDiffer<>(this, DIFF_CALLBACK);
    RecyclerView recyclerView;

    public NotificationAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void submitList(List<NotificationItem> list) {
        // Per AsyncListDiffer's rules, a submitted list must not be changed afterwards; submitting
        // null clears the list.
        differ.submitList(list);
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row layout, so every position uses view type 0.
        return 0;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_in_app_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        NotificationItem item = differ.getCurrentList().get(position);

        holder.messageText.setText(item.getText());

        // The listener captures the item bound now; rebinding the holder replaces it.
        holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        // The reference is held only while attached and cleared on detach.
        recyclerView = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        recyclerView = null;
    }

    private void onItemClicked(NotificationItem item, View v) {
        try {
            // Taps are dropped while the service is not connected, and a failed remote call is
            // only logged.
            if(fragment.isServiceConnected())
                fragment.service.notificationClicked(item.getNotificationId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
