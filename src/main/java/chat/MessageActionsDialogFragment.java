/*
 * Shows a short list of actions for one chat message as a dialog. newInstance packs the channel
 * and the message into the arguments. onCreate unpacks them and fills the list with a copy action,
 * and also a resend action when the delivery status is 3, so the list is ready before onCreateView
 * attaches it to the ListView. Picking a row dismisses the dialog and then runs the chosen action.
 */
package chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class MessageActionsDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    ChatChannel channel;
    ChatMessage message;
    ArrayAdapter<ActionItem> adapter;

    public static MessageActionsDialogFragment newInstance(ChatChannel channel, ChatMessage message) {
        MessageActionsDialogFragment fragment = new MessageActionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        args.putParcelable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the argument check, so onCreateView always gets an adapter, left empty
        // when there are no arguments.
        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);

        Bundle args = getArguments();
        if (args == null)
            return;
        channel = args.getParcelable("channel");
        message = args.getParcelable("message");

        // The action ids here must match the cases in onItemClick: 1 copies and 2 resends.
        adapter.add(new ActionItem(1, requireContext().getString(R.string.copy)));
        // a message with delivery status 3 (error) can be sent again
        if (message.getDeliveryStatus() == 3)
            adapter.add(new ActionItem(2, requireContext().getString(R.string.chat_menu_repeat)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_actions_dialog, container, false);
        ListView lv = v.findViewById(R.id.actionsList);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        dismiss();
        // The row is looked up by the clicked index in the same adapter that fills the list, so
        // the index always refers to an added ActionItem.
        ActionItem item = this.adapter.getItem(i);
        if (item == null)
            return;
        switch (item.id) {
            case 1:
                // Copies one line shaped like "[time] sender: text", using the untrimmed text,
                // with the message string resource as the clip label.
                final String format = "[%s] %s: %s";
                String text = String.format(Locale.US, format,
                        message.getFormattedTime(),
                        message.getSenderName(),
                        message.getText());
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = ClipData.newPlainText(requireContext().getString(R.string.message), text);
                cm.setPrimaryClip(cd);
                break;
            case 2:
                // Resending goes through the service inherited from the base class, and only when
                // ensureServiceAvailable reports it ready. A RemoteException is printed, and the
                // dialog stays dismissed.
                if (!ensureServiceAvailable())
                    return;
                try {
                    service.sendChatMessage(channel, message, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * List row model. ArrayAdapter shows each row's toString, so the row text is the label.
     */
    public static class ActionItem {
        int id;
        String label;

        public ActionItem(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
