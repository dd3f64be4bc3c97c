/*
 * Wraps a KeyedEvent as a chat message. The global key sits in id, the channel id in title, the
 * message's own id in body, the text in source, the delivery status in count, the time in
 * timestamp as local milliseconds, and the sender record in detail. refreshKey rebuilds the global
 * key from channel id and message id whenever either setter runs and at the end of fromJson. JSON
 * carries timestamps in seconds, converted through TimeUtils in both directions. isSameAs checks a
 * message field by field beyond plain equality.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.TimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.KeyedEvent;

public class ChatMessage extends Model<KeyedEvent> {

    public ChatMessage() {
        item = new KeyedEvent();
    }

    /**
     * With a channel, setChannelId also builds the key while the message id is still unset; with a
     * null channel no key is built.
     */
    public ChatMessage(ChatChannel channel, String text) {
        item = new KeyedEvent();
        if (channel != null)
            this.setChannelId((String) channel.getItemId());
        this.setText(text);
    }

    public ChatMessage(KeyedEvent messageItem) {
        item = messageItem;
    }

    public ChatMessage(String id) {
        item = new KeyedEvent();
        this.loadJson(id);
    }

    public ChatMessage(JSONObject object) {
        item = new KeyedEvent();
        fromJson(object);
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new ModelCreatorFactory<ChatMessage>().create(ChatMessage.class);

    /**
     * Returns the global key, not the value of the "id" JSON key, which is kept in body.
     */
    public String getId() {
        return item.id;
    }

    public String getChannelId() {
        return item.title;
    }

    public String getText() {
        return item.source;
    }

    /**
     * When the local date is before TimeUtils.now() the short date and short time are joined by a
     * space; otherwise only the short time is shown.
     */
    public String getFormattedTime() {
        Date timeNow = TimeUtils.now();
        Date localDate = getLocalDate();
        String timeString = localDate.before(timeNow) ? DateFormat.getDateInstance(DateFormat.SHORT).format(localDate) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(localDate)  : DateFormat.getTimeInstance(DateFormat.SHORT).format(localDate);
        return timeString;
    }

    /**
     * Shifts the timestamp by the default time zone's offset at that instant; with an offset of +3
     * hours, 10:00 UTC becomes the instant 13:00 UTC. A missing timestamp uses the current time.
     */
    public Date getLocalDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTimestampOrNow());
        calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
        return calendar.getTime();
    }

    public Long getTimestampOrNow() {
        return item.timestamp == null ? (new Date()).getTime() : item.timestamp;
    }

    /**
     * Gives "role: text" when a sender is set, else the text alone.
     */
    @Override
    public String toString() {
        return getSender() != null ? String.format("%s: %s", getSender().getRoleName(), getText()) : getText();
    }

    public int getDeliveryStatus() {
        return item.count;
    }

    /**
     * Wraps the stored detail record itself, so changes made through the returned member reach
     * this message.
     */
    public ChatMember getSender() {
        return item.detail != null ? new ChatMember(item.detail) : null;
    }

    public void setSender(ChatMember sender) {
        if (sender == null)
            item.detail = null;
        else
            item.detail = sender.item;
    }

    public void setChannelId(String channelId) {
        item.title = channelId;
        refreshKey();
    }

    public void setId(String id) {
        item.body = id;
        refreshKey();
    }

    public void setText(String text) {
        item.source = text;
    }

    public void setDeliveryStatus(int deliveryStatus) {
        item.count = deliveryStatus;
    }

    public void setGlobalId(String globalId) {
        item.id = globalId;
    }

    public void setTimestamp(Long utcTimestamp) {
        item.timestamp = utcTimestamp;
    }

    public String getSenderName() {
        return getSender() != null ? getSender().getRoleName() : "";
    }

    /**
     * True only when the messages are equal by key and also match in delivery status, text,
     * timestamp and sender key. Both texts and both senders must be set. This message's own
     * timestamp is compared with the other's getTimestampOrNow, which falls back to the current
     * time, so a message with no timestamp of its own never matches.
     */
    public boolean isSameAs(ChatMessage message) {
        if (!equals(message))
            return false;
        if (item.count != message.getDeliveryStatus())
            return false;
        if (item.source == null && message.getText() != null)
            return false;
        if (message.getText() == null)
            return false;
        if (!item.source.equals(message.getText()))
            return false;
        if (item.timestamp == null && message.getTimestampOrNow() != null)
            return false;
        if (message.getTimestampOrNow() == null)
            return false;
        if (!item.timestamp.equals(message.getTimestampOrNow()))
            return false;
        if (item.detail == null && message.getSender() != null)
            return false;
        if (message.getSender() == null)
            return false;
        return item.detail.key.equals(message.getSender().getItemId());
    }

    /**
     * Equal when the base model's item ids match; null or any other type gives false.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChatMessage && this.getItemId().equals(((ChatMessage)obj).getItemId());
    }

    public void refreshKey() {
        item.id = KeyedEvent.buildKey(item.title, item.body);
    }

    @Override
    public JSONObject toJson() {
        return buildJson(false);
    }

    /**
     * With inHistory true only id, timestamp and text are written. The timestamp is turned into
     * server milliseconds and rounded to whole seconds, so 1,699,999,999,600 ms becomes
     * 1,700,000,000. A zero delivery status is left out.
     */
    public JSONObject buildJson(boolean inHistory) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (item.body != null)
                jsonObject.put("id", item.body);
            if (!inHistory)
                if (item.id != null)
                    jsonObject.put("globalId", item.id);
            if (!inHistory)
                if (item.title != null)
                    jsonObject.put("channelId", item.title);
            if (item.timestamp != null)
                jsonObject.put("timestamp", Math.round(TimeUtils.toServerMillis(item.timestamp) / 1000.0));
            if (item.source != null)
                jsonObject.put("text", item.source);
            if (!inHistory)
                if (item.count != 0)
                    jsonObject.put("deliveryStatus", item.count);
            if (!inHistory)
                if (item.detail != null)
                    jsonObject.put("sender", new ChatMember(item.detail).toJson());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The JSON timestamp is in seconds and is multiplied by 1000 before TimeUtils.toLocalMillis.
     * An existing sender is updated in place through the shared detail record instead of being
     * replaced. A JSONException stops the remaining keys, and refreshKey still rebuilds the key
     * from channel id and message id, replacing any globalId read.
     */
    @Override
    public void fromJson(JSONObject obj) {
        try {
            if (obj.has("id") && !obj.isNull("id")) this.setId(obj.getString("id"));
            if (obj.has("channelId") && !obj.isNull("channelId")) this.setChannelId(obj.getString("channelId"));
            if (obj.has("globalId") && !obj.isNull("globalId"))
                this.setGlobalId(obj.getString("globalId"));
            if (obj.has("timestamp") && !obj.isNull("timestamp"))
                this.setTimestamp(TimeUtils.toLocalMillis(obj.getLong("timestamp") * 1000));
            if (obj.has("text") && !obj.isNull("text")) this.setText(obj.getString("text"));
            if (obj.has("deliveryStatus") && !obj.isNull("deliveryStatus"))
                this.setDeliveryStatus(obj.getInt("deliveryStatus"));
            if (obj.has("sender") && !obj.isNull("sender"))
                if (this.getSender() != null)
                    this.getSender().fromJson(obj.getJSONObject("sender"));
                else
                    this.setSender(new ChatMember(obj.getJSONObject("sender")));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshKey();
    }

}
