package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import app.support.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import storage.records.Identifiable;
import storage.records.KeyedEvent;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class ChatMessageStorage extends CachedEntityStorage<KeyedEvent> {

    private static final Comparator<KeyedEvent> timestampComparator = new Comparator<KeyedEvent>() {

        @Override
        public int compare(KeyedEvent o1, KeyedEvent o2) {
            if (o1.timestamp != null && o2.timestamp != null) {
                return o1.timestamp.compareTo(o2.timestamp);
            }
            else if (o1.timestamp != null) {
                return 1;
            }
            else if (o2.timestamp != null) {
                return -1;
            }
            else {
                return 0;
            }
        }
    };

    ChatMessageStorage(WaspDb database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "chatMessages";
    }

    /**
     * Достаёт список сообщений канала вместе с подканалами
     */
    public List<ChatMessage> getChannelMessagesWithSubchannels(ChatChannel channel) {
        List<ChatMessage> out = new ArrayList<>();

        for (KeyedEvent item : getChannelTreeEntities(channel)) {
            out.add(new ChatMessage(item));
        }

        return out;
    }

    /**
     * Достаёт список сообщений канала без подканалов
     */
    public List<ChatMessage> getChannelMessages(ChatChannel channel) {
        List<ChatMessage> out = new ArrayList<>();

        for (KeyedEvent item : getChannelEntities(channel)) {
            out.add(new ChatMessage(item));
        }

        return out;
    }

    /**
     * Возвращает сохранённое сообщение, дополненное данными переданного, или само переданное, если сохранённого нет
     */
    public ChatMessage updateMessage(ChatMessage message) {
        KeyedEvent old = getById(message.getItemId());

        if (old != null) {
            ChatMessage oldMessage = new ChatMessage(old);
            oldMessage.fromJson(message.toJson());
            message = oldMessage;
        }

        return message;
    }

    public ChatMessage findUnsent(final String channelId) {
        if (channelId == null) {
            return null;
        }

        synchronized (StorageManager.class) {
            List<KeyedEvent> all = getHash().getAllValues();
            if (all == null) {
                return null;
            }

            Optional<KeyedEvent> unsentOptional = FluentIterable.from(all).filter(new Predicate<KeyedEvent>() {
                @Override
                public boolean apply(KeyedEvent message) {
                    return message != null && channelId.equals(message.title) && message.count == -1;
                }
            }).first();
            return unsentOptional.isPresent() ? new ChatMessage(unsentOptional.get()) : null;
        }
    }

    /**
     * Вернёт список сообщений канала.
     */
    public List<KeyedEvent> getChannelEntities(ChatChannel channel) {
        if (channel == null) {
            return new ArrayList<>();
        }

        return getEntitiesOfChannel((String) channel.getItemId());
    }

    /**
     * Вернёт список сообщений с группой, сортировано по времени отправки.
     */
    public List<KeyedEvent> getEntitiesWithPrefix(String group) {
        if (group == null) {
            return new ArrayList<>();
        }

        final String prefixKey = group + "|";

        synchronized (StorageManager.class) {
            List<KeyedEvent> allProfiles = getHash().getAllValues();
            if (allProfiles == null) {
                return new ArrayList<>();
            }

            return FluentIterable.from(allProfiles)
                    .filter(new Predicate<KeyedEvent>() {
                        @Override
                        public boolean apply(final KeyedEvent o) {
                            if (o == null) {
                                return false;
                            }
                            return o.title.startsWith(prefixKey);
                        }
                    })
                    .toSortedList(timestampComparator);
        }
    }

    /**
     * Вернёт список сообщений канала и всех подканалов, сортировано по времени отправки.
     */
    public List<KeyedEvent> getChannelTreeEntities(ChatChannel channel) {
        if (channel == null) {
            return new ArrayList<>();
        }

        return getEntitiesWithPrefix(channel.getGroup());
    }

    /**
     * Вернёт список сообщений канала, сортировано по времени отправки.
     */
    public List<KeyedEvent> getEntitiesOfChannel(final String channelId) {
        if (channelId == null) {
            return new ArrayList<>();
        }

        synchronized (StorageManager.class) {
            List<KeyedEvent> allProfiles = getHash().getAllValues();
            if (allProfiles == null) {
                return new ArrayList<>();
            }

            return FluentIterable.from(allProfiles)
                    .filter(new Predicate<KeyedEvent>() {
                        @Override
                        public boolean apply(final KeyedEvent o) {
                            if (o == null) {
                                return false;
                            }
                            return channelId.equals(o.title);
                        }
                    })
                    .toSortedList(timestampComparator);
        }
    }

    /**
     * Вернёт список непросмотренных сообщений в канале, сортировано по времени отправки.
     */
    public List<ChatMessage> getUnreadInChannel(final ChatChannel channel) {
        synchronized (StorageManager.class) {
            List<ChatMessage> out = new ArrayList<>();

            final List<KeyedEvent> fetched = FluentIterable.from(getChannelEntities(channel))
                    .filter(new Predicate<KeyedEvent>() {
                        @Override
                        public boolean apply(final KeyedEvent o) {
                            if (o == null || channel.getSender() == null) {
                                return false;
                            }

                            final String senderKey = (String) channel.getSender().getItemId();

                            if (o.detail == null) {
                                return false;
                            }
                            return !o.detail.key.equals(senderKey) && o.count < 2;
                        }
                    }).toList();
            for (KeyedEvent item : fetched) {
                out.add(new ChatMessage(item));
            }
            return out;
        }
    }

    /**
     * Вернёт список непросмотренных сообщений в канале и подканал, сортировано по времени отправки.
     */
    public List<ChatMessage> getUnreadInChannelTree(final ChatChannel channel) {
        synchronized (StorageManager.class) {
            List<ChatMessage> out = new ArrayList<>();

            final List<KeyedEvent> fetched = FluentIterable.from(getChannelTreeEntities(channel))
                    .filter(new Predicate<KeyedEvent>() {
                        @Override
                        public boolean apply(final KeyedEvent o) {
                            if (o == null) {
                                return false;
                            }

                            if (channel.getSender() != null) {
                                final String senderKey = (String) channel.getSender().getItemId();
                                if (o.detail == null) {
                                    return false;
                                }
                                return !o.detail.key.equals(senderKey) && o.count < 2;
                            }
                            else {
                                return o.count < 2;
                            }
                        }
                    }).toList();
            for (KeyedEvent item : fetched) {
                out.add(new ChatMessage(item));
            }

            return out;
        }
    }

    public ChatMessage takeUnsent(String channelUid) {
        if (channelUid == null) {
            return null;
        }

        synchronized (StorageManager.class) {
            ChatMessage unsent = findUnsent(channelUid);
            if (unsent == null) {
                return null;
            }
            deleteById(unsent.getItemId());
            return unsent;
        }
    }

    /**
     * Вернёт сообщения канала сверх лимита и сообщения старше заданного числа часов
     */
    public List<KeyedEvent> getRecentMessages(String channelId, Integer hours, Integer limit) {
        if (channelId == null) {
            return new ArrayList<>();
        }

        synchronized (StorageManager.class) {
            List<KeyedEvent> all = getEntitiesOfChannel(channelId);
            if (all == null || all.size() == 0) {
                return new ArrayList<>();
            }

            Long dateLimit = null;
            if (hours != null) {
                dateLimit = TimeUtils.adjustTime(new Date().getTime()) - hours * 3600 * 1000;
            }

            List<KeyedEvent> selected = new ArrayList<>();

            if (limit != null && all.size() > limit) {
                int cutIndex = all.size() - limit;

                selected.addAll(all.subList(0, cutIndex));
                all = all.subList(cutIndex, all.size());
            }

            if (dateLimit != null && all.size() > 0) {
                final Long finalDateLimit = dateLimit;
                selected.addAll(
                    FluentIterable.from(all)
                        .filter(new Predicate<KeyedEvent>() {
                            @Override
                            public boolean apply(final KeyedEvent o) {
                                if (o == null) {
                                    return false;
                                }

                                return o.timestamp < finalDateLimit;
                            }
                        })
                        .toList()
                );
            }

            return selected;
        }
    }

    public void replaceMessage(final String oldUid, ChatMessage message) {
        synchronized (StorageManager.class) {
            KeyedEvent old = getById(oldUid);
            if (old != null) {
                if (!old.getId().equals(message.getItemId())) {
                    deleteById(old.getId());
                }

                ChatMessage oldMessage = new ChatMessage(old);
                oldMessage.fromJson(message.toJson());
                message = oldMessage;
            }
            save(message.item);
            invalidateCache();
        }
    }

    public boolean insertNew(ChatMessage message) {
        synchronized (StorageManager.class) {
            message.setDeliveryStatus(-1);
            ChatMessage found = findUnsent(message.getChannelId());
            if (found != null) {
                return false;
            }
            save(message.item);
            return true;
        }
    }

    @Override
    public void save(Identifiable item) {
        super.save(item);
    }

    public List<KeyedEvent> getRecentCurrentMessages() {
        return getRecentMessages(ChatChannel.getGlobalChannelId(), 24, 1000);
    }
}
