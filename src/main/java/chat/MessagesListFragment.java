/*
 * Shows the messages of one chat channel and keeps them current. onCreate builds the adapter with
 * the child fragment manager and hooks an observer that switches between the list and an empty
 * view. onCreateView sets up the RecyclerView stacked from the bottom. onResume reads the channel
 * from the arguments and hands it to the adapter. It then subscribes on the activity to event-bus
 * updates for the user, the channel, new messages and deletions, and finally loads the full list.
 * A full load and each incoming message also call openChannel on the service.
 */
package chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;

public class MessagesListFragment extends BaseFragment {
    ChatMessagesAdapter adapter;
    ChatChannel channel;
    RecyclerView messagesList;
    LinearLayout emptyView;
    View rootView;

    public static MessagesListFragment newInstance(ChatChannel channel) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Replaces the adapter's contents with the service's messages for the channel, then marks the
     * channel read. On first creation the call from onCreateView returns early, because channel is
     * only assigned in onResume, and the load inside onResume's runnable fills the list. A
     * RemoteException leaves the current list as it was.
     */
    public void loadMessages() {
        if (service == null || channel == null)
            return;
        try {
            adapter.setMessages(service.getChatMessages(channel));
            markChannelRead();
        } catch (RemoteException e) {
        }
    }

    /**
     * Calls openChannel on the service for the current channel; a RemoteException is printed and
     * otherwise ignored.
     */
    public void markChannelRead() {
        if (service == null)
            return;
        try {
            service.openChannel(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every change notification funnels into onChanged, which shows the empty view when the
     * adapter holds no messages and shows the list otherwise. The null checks cover notifications
     * that arrive before onCreateView has found the views, since the observer is registered in
     * onCreate.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (emptyView == null || messagesList == null)
                return;
            emptyView.setVisibility(adapter.messages.isEmpty() ? View.VISIBLE : View.GONE);
            messagesList.setVisibility(adapter.messages.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Built with the child fragment manager, so the dialogs the adapter opens are added to
        // this fragment.
        adapter = new ChatMessagesAdapter(getChildFragmentManager());
        adapter.registerAdapterDataObserver(dataObserver);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages_list, container, false);
        emptyView = rootView.findViewById(R.id.emptyList);
        messagesList = rootView.findViewById(R.id.messagesList);
        messagesList.setAdapter(adapter);
        messagesList.setItemAnimator(new DefaultItemAnimator());
        final LinearLayoutManager llm = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps a short list pinned to the bottom of the view.
        llm.setStackFromEnd(true);
        messagesList.setLayoutManager(llm);
        loadMessages();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume and passed as the same object to the adapter, so the in-place
        // update from the channel event below reaches both.
        channel = requireArguments().getParcelable("channel");
        adapter.setChannel(channel);
        // All four listeners are registered before the final loadMessages call at the end of this
        // runnable.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventBus.register("SkatServiceState", 9, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle result) {
                        // The class loader is set before getParcelable so the Bundle can recreate
                        // the parcelled class.
                        result.setClassLoader(User.class.getClassLoader());
                        User me = result.getParcelable("user");
                        if (me == null)
                            return;
                        // Passes the literal "driver" and the user's rating and code as the three
                        // ids that getItemViewType compares with the sender's group, id and role
                        // name.
                        adapter.setParticipantIds("driver", me.getRating(), me.getCode());
                    }
                });
                eventBus.register("ChatEventStream", 1, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle result) {
                        result.setClassLoader(ChatChannel.class.getClassLoader());
                        ChatChannel channel = result.getParcelable("channel");
                        if (channel == null)
                            return;

                        // Only the displayed channel is updated. The received state is copied into
                        // the existing object through a JSON round-trip, so the reference held by
                        // the adapter stays the same.
                        if (!channel.getId().equals(MessagesListFragment.this.channel.getId()))
                            return;
                        MessagesListFragment.this.channel.fromJson(channel.toJson());
                    }
                });
                eventBus.register("ChatEventStream", 2, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle result) {
                        result.setClassLoader(ChatMessage.class.getClassLoader());
                        ChatMessage message = result.getParcelable("message");
                        if (message == null)
                            return;
                        // Filters by comparing the message's channel id with the channel's item
                        // id; a match is merged into the adapter, and the channel is marked read
                        // again.
                        if (!message.getChannelId().equals(channel.getItemId()))
                            return;

                        adapter.addMessage(message);
                        markChannelRead();
                    }
                });
                eventBus.register("ChatEventStream", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle result) {
                        String cid = result.getString("channelId");
                        // A missing or different channel id is ignored. A matching one removes the
                        // message by id, and nothing happens when that message is not listed.
                        if (cid == null || !cid.equals(channel.getItemId()))
                            return;
                        String id = result.getString("messageId");
                        adapter.removeMessage(id);
                    }
                });
                loadMessages();
            }
        });
    }
}
