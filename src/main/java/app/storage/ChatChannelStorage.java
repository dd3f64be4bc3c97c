/*
 * Stores chat channel records in the "chatChannels" table and converts them to and from
 * ChatChannel objects. Keys that start with "global|" never touch storage.
 */
package app.storage;

import net.rehacktive.waspdb.WaspDb;

import storage.records.KeyedRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;

public class ChatChannelStorage extends CachedEntityStorage<KeyedRecord> {

    ChatChannelStorage(WaspDb database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "chatChannels";
    }

    /**
     * Достаёт канал или создаёт его "на лету"
     */
    public ChatChannel findChannel(String key) {
        // For the key "global|7", the split gives "7", and a new global channel with id "7" is
        // returned without reading or saving anything.
        if (key.startsWith("global|")) {
            ChatChannel global = ChatChannel.createGlobal();
            final String gId = key.split("\\|")[1];
            global.setId(gId);
            return global;
        }

        KeyedRecord record = getById(key);
        return record != null ? new ChatChannel(record) : null;
    }

    /**
     * Обновляет данные канала в хранилище, создаёт новый канал при необходимости
     */
    public ChatChannel saveChannel(ChatChannel channel) {
        // When a stored record exists, the incoming channel's JSON is applied onto the stored one.
        // The combined JSON is then loaded back into the incoming channel before its item is
        // saved.
        KeyedRecord old = getById(channel.getItemId());

        if (old == null) {
            save(channel.item);
        }
        else {
            ChatChannel oldChannel = new ChatChannel(old);
            oldChannel.fromJson(channel.toJson());
            channel.fromJson(oldChannel.toJson());
            save(channel.item);
        }

        return channel;
    }
}
