/*
 * Shows the chat for one order. A child MessagesListFragment lists the messages, and the send
 * button hands the typed text to the service for the order's channel. The order id comes from the
 * arguments, or from saved state after recreation, and setOrderId turns it into a channel keyed by
 * that id. When the service connects, an order listener is registered and the order is reloaded.
 * setOrder then updates the address line and whether input is allowed, and it closes the screen
 * once the order is gone or its status passes isAtLeast90, a check the listener repeats on every
 * update.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.status.StatusCodes;
import app.support.StringUtils;
import app.support.ThrottledClickListener;

import chat.MessagesListFragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrderCallback;

public class OrderChatChannelFragment extends BaseFragment {

    int orderId;
    ChatChannel channel;
    Order order;
    /**
     * Kept apart from the button, so a value set before the view exists is applied in
     * onCreateView.
     */
    boolean inputEnabled;
    MessagesListFragment messagesFragment;
    /**
     * Null until onCreateView; setOrder, setInputEnabled and the listener check it before touching
     * widgets.
     */
    View view;

    SkatOrderCallback.Stub orderListener;

    protected void loadOrder() {
        // Does nothing while there is no service; onServiceConnected calls this again once the
        // service is bound.
        if (service == null)
            return;
        try {Order order = service.getOrder(orderId);
            setOrder(order);
        } catch (RemoteException ignored) { }
    }

    public void sendMessage(String message) {
        // Both checks show a toast and send nothing: first when input is disabled, then when the
        // text is empty.
        if (!inputEnabled) {
            Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(message)) {
            Toast.makeText(requireContext(), getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            service.sendChatMessage(channel, new ChatMessage(channel, message), false);
        } catch (RemoteException ignored) { }
    }

    protected void setChannel(ChatChannel channel) {
        // messages are reloaded only when the channel key stays the same
        boolean reloadMessages = channel.getItemId().equals(this.channel != null ? this.channel.getItemId() : "");
        this.channel = channel;

        if (service != null) {
            try {
                // The service's own channel object for the same id is preferred; the locally built
                // one is kept when the service finds none or is absent.
                ChatChannel ch = service.findChannel((String) channel.getItemId());
                if (ch != null)
                    this.channel = ch;
            } catch (RemoteException ignored) { }
        }

        loadOrder();
        if (reloadMessages && messagesFragment != null)
            messagesFragment.loadMessages();
    }

    protected void setOrderId(int orderId) {
        this.orderId = orderId;
        setChannel(new ChatChannel(String.valueOf(orderId), "order"));
    }

    public void setOrder(Order o) {
        order = o;

        if (view == null)
            return;

        TextView subHeader = view.findViewById(R.id.chatOrderSubHeader);
        // Shows the order's from-place address formatted for the context, or stays empty when
        // there is no order or no from-place.
        subHeader.setText(order != null && order.hasFromPlace() ? order.getFromPlace().formatAddress(requireContext()) : "");
        // With no order yet, input stays enabled; otherwise it follows hasChat.
        setInputEnabled(order == null || order.hasChat());

        // A missing order or a status that passes isAtLeast90 closes the chat.
        if (o == null || StatusCodes.isAtLeast90(o.getStatus()))
            navController.popBackStack();
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;

        if (view == null)
            return;

        Button sendMessageButton = view.findViewById(R.id.sendMessageButton);
        sendMessageButton.setEnabled(enabled);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        setOrderId(args.getInt("orderId", 0));
        // orderListener must be set here, because onServiceConnected registers it.
        createOrderListener();

        super.onCreate(savedInstanceState);

        // A saved id, when present, replaces the argument id, so a recreated screen keeps its
        // order.
        restoreOrderId(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order_chat_channel, container, false);

        Button sendMessageButton = view.findViewById(R.id.sendMessageButton);
        // Each allowed click sends the current text and clears the field; sendMessage itself
        // rejects empty text and disabled input.
        sendMessageButton.setOnClickListener(new ThrottledClickListener(1000L)
        {
            @Override
            public boolean isClickAllowed(View view) {
                EditText messageEditText = OrderChatChannelFragment.this.view.findViewById(R.id.messageEditText);
                sendMessage(messageEditText.getText().toString());
                messageEditText.setText("");
                return true;
            }
        });

        // After recreation the child manager already holds the list under this tag, so a new one
        // is created and attached only the first time.
        messagesFragment = (MessagesListFragment) getChildFragmentManager().findFragmentByTag("MessagesListFragment");
        if (messagesFragment == null) {
            messagesFragment = MessagesListFragment.newInstance(channel);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.messagesListFragment, messagesFragment, "MessagesListFragment");
            ft.commit();
        }

        // Applies any input state that setOrder stored before the view existed.
        setInputEnabled(inputEnabled);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // Read back by restoreOrderId in onCreate.
        bundle.putInt("orderId", orderId);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            service.registerOrderChangeListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        loadOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // Without a service there is nothing to unregister from.
        if (service == null)
            return;

        try {
            service.unregisterOrderChangeListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void createOrderListener() {
        orderListener = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderStatus(int orderId, int status) { }

            @Override
            public void onOrderUpdated(final Order order) {
                if (view == null)
                    return;

                // Binder callbacks arrive off the main thread, so the check and the navigation are
                // posted to the view.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the fragment's orderId field, so updates for other
                        // orders are ignored.
                        if (order != null && order.getId().equals(orderId) && StatusCodes.isAtLeast90(order.getStatus())) {
                            navController.popBackStack();
                        }
                    }
                });
            }
        };
    }

    public void restoreOrderId(Bundle bundle) {
        if (bundle == null)
            return;
        setOrderId(bundle.getInt("orderId", 0));
    }
}
