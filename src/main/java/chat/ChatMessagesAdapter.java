/*
 * Feeds chat messages into a RecyclerView and picks one of four item layouts from who sent each
 * message. The list is filled wholesale by setMessages, or grown one message at a time by
 * addMessage, which keeps it sorted by timestamp and updates a message already present in place.
 * removeMessage drops a message by its global id. setParticipantIds and setChannel supply the
 * identities and the channel that getItemViewType reads, and a long press on an item opens an
 * actions dialog through the supplied FragmentManager. setMessages and addMessage use the
 * RecyclerView captured on attach, so the adapter must be attached before they are called.
 */
package chat;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ChatMessageViewHolder> {
    /**
     * Orders messages by their timestamp getter, earliest first. A null timestamp sorts before a
     * non-null one, because the non-null side compares as greater. Two null timestamps compare
     * equal, so the stable Collections.sort keeps them in insertion order.
     */
    private static final Comparator<ChatMessage> timeOrder = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage o1, ChatMessage o2) {
            if (o1.getTimestampOrNow() != null && o2.getTimestampOrNow() != null)
                return o1.getTimestampOrNow().compareTo(o2.getTimestampOrNow());
            else if (o1.getTimestampOrNow() != null)
                return 1;
            else if (o2.getTimestampOrNow() != null)
                return -1;
            return 0;
        }
    };

    /**
     * Backing list in display order; MessagesListFragment reads it directly to decide whether to
     * show its empty view.
     */
    List<ChatMessage> messages = new ArrayList<>();
    FragmentManager fragmentManager;

    public ChatMessagesAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Set in onAttachedToRecyclerView and nulled in onDetachedFromRecyclerView; the scrolling code
     * reads it without a null check, so those paths assume the adapter is attached.
     */
    RecyclerView recyclerView;
    /**
     * Identities set by setParticipantIds, which getItemViewType compares with the sender's group,
     * id and role name.
     */
    String driverId;
    String operatorId;
    String clientId;
    /**
     * Passed to the actions dialog and read by getItemViewType, whose driver branch calls its
     * getGroup, so it must be set before such items are bound.
     */
    ChatChannel channel;

    /**
     * Two-pass scroll that leaves the last item's bottom edge flush with the list's bottom. First
     * it jumps to the last position with offset 0 so that item gets laid out; then it measures the
     * item and scrolls again with a computed offset.
     */
    private void scrollToBottom() {
        final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (llm == null)
            return;
        final int count = getItemCount() - 1;
        llm.scrollToPositionWithOffset(count, 0);
        // Posting defers the second pass until after the pending layout, so the last item's view
        // exists and has been measured; if it is still not found, the first scroll stands.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View v = llm.findViewByPosition(count);
                if (v != null) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Offset is the list height minus the item height and its vertical margins: a
                    // 1000 px list and a 240 px item with 8 px top and bottom margins give 1000 -
                    // 240 - 8 - 8 = 744.
                    int o = recyclerView.getMeasuredHeight() - v.getMeasuredHeight()
                            - lp.topMargin - lp.bottomMargin;

                    llm.scrollToPositionWithOffset(count, o);
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ChatMessageViewHolder holder, int position) {
        // Captured as final so the long-click listener set below acts on the message bound now.
        final ChatMessage msg = messages.get(position);
        holder.message = msg;

        holder.textView.setText(msg.getText().trim());
        holder.nameView.setText(msg.getSenderName());
        // A null timestamp hides the time line; the else branch restores visibility, which is
        // needed because a recycled holder may have been hidden earlier.
        if (msg.getTimestampOrNow() == null)
            holder.timestampView.setVisibility(View.GONE);
        else {
            holder.timestampView.setText(msg.getFormattedTime());
            holder.timestampView.setVisibility(View.VISIBLE);
        }
        // delivery status: 1 shows the sent mark, 2 the delivered mark, 3 the error mark
        switch (msg.getDeliveryStatus()) {
            // Status 0 hides every mark. Each status view is null-checked because findViewById
            // returns null when the inflated layout lacks that id. A status outside 0 to 3 matches
            // no case and leaves the marks as an earlier binding set them.
            case 0:
                if (holder.errorView != null)
                    holder.errorView.setVisibility(View.GONE);
                if (holder.sentView != null)
                    holder.sentView.setVisibility(View.GONE);
                if (holder.deliveredView != null)
                    holder.deliveredView.setVisibility(View.GONE);
                break;
            case 1:
                if (holder.errorView != null)
                    holder.errorView.setVisibility(View.GONE);
                if (holder.sentView != null)
                    holder.sentView.setVisibility(View.VISIBLE);
                if (holder.deliveredView != null)
                    holder.deliveredView.setVisibility(View.GONE);
                break;
            case 2:
                if (holder.errorView != null)
                    holder.errorView.setVisibility(View.GONE);
                if (holder.sentView != null)
                    holder.sentView.setVisibility(View.GONE);
                if (holder.deliveredView != null)
                    holder.deliveredView.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (holder.errorView != null)
                    holder.errorView.setVisibility(View.VISIBLE);
                if (holder.sentView != null)
                    holder.sentView.setVisibility(View.GONE);
                if (holder.deliveredView != null)
                    holder.deliveredView.setVisibility(View.GONE);
                break;
        }
        // The listener's return value tells the framework whether the long press was consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showMessageActions(msg);
            }
        });
    }

    @NonNull
    @Override
    public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resId;

        // Maps the view type from getItemViewType to a layout: 1 operator, 2 client, 3 driver, and
        // 0 or any other value the layout for the user's own messages.
        switch (viewType) {
            case 1:
                resId = R.layout.item_message_operator;
                break;
            case 2:
                resId = R.layout.item_message_client;
                break;
            case 3:
                resId = R.layout.item_message_driver;
                break;
            default:
                resId = R.layout.item_message_me;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new ChatMessageViewHolder(view);
    }

    /**
     * Opens the actions dialog by adding a MessageActionsDialogFragment, carrying the current
     * channel, in a fragment transaction. It returns false for a null message, so the long press
     * is left unconsumed, and true otherwise.
     */
    public boolean showMessageActions(ChatMessage message) {
        if (message == null)
            return false;

        FragmentTransaction txn = fragmentManager.beginTransaction();
        Fragment dlg = MessageActionsDialogFragment.newInstance(channel, message);
        txn.add(dlg, "MessageActionsDialogFragment");
        txn.commit();
        return true;
    }

    /**
     * Builds a probe that carries only the global id, so the lookup depends on ChatMessage.equals
     * matching on that id. After the removal, the rows from pos onward are told to rebind: with 5
     * messages and a match at pos 2, count is 3.
     */
    public void removeMessage(String id) {
        ChatMessage msg = new ChatMessage();
        msg.setGlobalId(id);
        final int pos = messages.indexOf(msg);
        if (pos < 0)
            return;
        final int count = messages.size() - pos;
        messages.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, count);
    }

    /**
     * Stores the three identities without checks; a null value simply disables the matching test
     * in getItemViewType.
     */
    public void setParticipantIds(String driverId, String operatorId, String clientId) {
        this.driverId = driverId;
        this.operatorId = operatorId;
        this.clientId = clientId;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setMessages(List<ChatMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        this.notifyDataSetChanged();
        scrollToBottom();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Adds a message not yet present, as judged by equals, or merges a changed copy of one that
     * is.
     */
    public void addMessage(ChatMessage message) {
        if (!messages.contains(message)) {
            final LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Auto-scroll to the bottom iff the bottom has already been reached
            final boolean autoScroll =
                    llm != null && llm.findLastVisibleItemPosition() == messages.size() - 1;
            // The bottom check above ran against the old last index, before the add. After
            // sorting, notifyItemInserted uses the message's sorted position, which need not be
            // the end.
            messages.add(message);
            Collections.sort(messages, timeOrder);
            notifyItemInserted(messages.indexOf(message));
            if (autoScroll)
                scrollToBottom();
        } else {
            // For a message already present, an identical copy (isSameAs) is ignored. Otherwise
            // the stored object is overwritten through a JSON round-trip and keeps its place, but
            // only for own-layout rows or when the delivery status is unchanged. An update that
            // changes the status of another sender's message is dropped.
            int position = messages.indexOf(message);
            ChatMessage original = messages.get(position);
            if (original.isSameAs(message))
                return;
            if (getItemViewType(position) == 0 ||
                    original.getDeliveryStatus() == message.getDeliveryStatus()) {
                messages.get(position).fromJson(message.toJson());
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        if (message == null || message.getSender() == null)
            return 0; // Invalid
        // A sender whose group equals driverId counts as the user's own message when its id equals
        // operatorId, its role name equals clientId, or the channel group is "order". Otherwise it
        // falls through to the group switch.
        if (driverId != null && driverId.equals(message.getSender().getGroup())) {
            // Was sent by me as the driver
            if (operatorId != null && operatorId.equals(message.getSender().getId()))
                return 0;
            if (clientId != null && clientId.equals(message.getSender().getRoleName()))
                return 0;
            if ("order".equals(channel.getGroup()))
                return 0;
        }
        // A String switch needs a non-null group. A group that matches none of the three names
        // gets the own-message layout.
        switch (message.getSender().getGroup()) {
            // Sent by the operator
            case "operator":
                return 1;
            // Sent by a client
            case "client":
                return 2;
            // Sent by a driver
            case "driver":
                return 3;
            // Default: sent by the user
            default:
                return 0;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public void setChannel(ChatChannel channel) {
        this.channel = channel;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Holds the views of one message row; the three status fields stay null in layouts without
     * those ids.
     */
    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView timestampView;
        public TextView nameView;
        public TextView textView;
        public TextView sentView;
        public TextView deliveredView;
        public TextView errorView;
        /**
         * The message most recently bound to this row, set in onBindViewHolder.
         */
        public ChatMessage message;

        public ChatMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            timestampView = itemView.findViewById(R.id.timestamp);
            nameView = itemView.findViewById(R.id.name);
            textView = itemView.findViewById(R.id.text);
            sentView = itemView.findViewById(R.id.sent);
            deliveredView = itemView.findViewById(R.id.delivered);
            errorView = itemView.findViewById(R.id.error);
        }
    }
}
