/*
 * Wraps a KeyedRecord as a chat channel identified by an id (left) and a group (right). refreshKey
 * rebuilds the record's key from these two whenever either changes. An optional sender is stored
 * as the record's detail and wrapped in a ChatMember on read. fromJson fills the fields from JSON
 * and finishes with refreshKey. buildJson writes the fields back and leaves out the key and sender
 * when the channel is embedded in a message.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;
import android.text.TextUtils;

import app.support.ModelCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.KeyedRecord;

public class ChatChannel extends Model<KeyedRecord> {

    public ChatChannel() {
        item = new KeyedRecord();
    }

    /**
     * Fills the new record through the base model's loadJson with the given string.
     */
    public ChatChannel(String channelId) {
        item = new KeyedRecord();
        this.loadJson(channelId);
    }

    public ChatChannel(KeyedRecord record) {
        item = record;
    }

    public ChatChannel(String id, String group) {
        item = new KeyedRecord(id, group);
    }

    public ChatChannel(JSONObject object) {
        item = new KeyedRecord();
        fromJson(object);
    }

    /**
     * The global channel has id "0" and group "global".
     */
    public static ChatChannel createGlobal() {
        return new ChatChannel("0", "global");
    }

    public static String getGlobalChannelId() {
        return (String) createGlobal().getItemId();
    }

    public static final Parcelable.Creator<ChatChannel> CREATOR = new ModelCreatorFactory<ChatChannel>().create(ChatChannel.class);

    public String getId() {
        return item.left;
    }

    public String getGroup() {
        return item.right;
    }

    /**
     * Wraps the stored detail record itself, so changes made through the returned member reach
     * this channel; null when no sender is set.
     */
    public ChatMember getSender() {
        return item.detail != null ? new ChatMember(item.detail) : null;
    }

    public void setEnabled(boolean enabled) {
        item.enabled = enabled;
    }

    public void setId(String id) {
        item.left = id;
        refreshKey();
    }

    public void setGroup(String group) {
        item.right = group;
        refreshKey();
    }

    public void refreshKey() {
        item.key = KeyedRecord.buildKey(item.left, item.right);
    }

    /**
     * Expects a key of the form group|id: the part before the '|' becomes the group and the part
     * after it the id, so "global|0" gives group "global" and id "0". Without a '|' there is no
     * second part and keys[1] is out of range.
     */
    public void setGlobalId(String globalId) {
        item.key = globalId;
        String[] keys = TextUtils.split(globalId, "\\|");
        item.right = keys[0];
        item.left = keys[1];
    }

    public void setSender(ChatMember sender) {
        item.detail = sender.item;
    }

    @Override
    public JSONObject toJson() {
        return buildJson(false);
    }

    /**
     * With inMessage true only id and group are written; globalId and sender are left out.
     */
    public JSONObject buildJson(boolean inMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (item.left != null)
                jsonObject.put("id", item.left);
            if (!inMessage)
                if (item.key != null)
                    jsonObject.put("globalId", item.key);
            if (item.right != null)
                jsonObject.put("group", item.right);
            if (!inMessage)
                if (item.detail != null)
                    jsonObject.put("sender", new ChatMember(item.detail).toJson());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * When both "me" and "sender" are present, "sender" wins because it is read last. The closing
     * refreshKey rebuilds the key from id and group, replacing any globalId that was read, and it
     * runs even after a JSONException.
     */
    @Override
    public void fromJson(JSONObject object) {
        try {
            if (object.has("id") && !object.isNull("id")) this.setId(object.getString("id"));
            if (object.has("globalId") && !object.isNull("globalId"))
                this.setGlobalId(object.getString("globalId"));
            if (object.has("group") && !object.isNull("group"))
                this.setGroup(object.getString("group"));
            if (object.has("me") && !object.isNull("me"))
                this.setSender(new ChatMember(object.getJSONObject("me")));
            if (object.has("sender") && !object.isNull("sender"))
                this.setSender(new ChatMember(object.getJSONObject("sender")));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshKey();
    }

}
