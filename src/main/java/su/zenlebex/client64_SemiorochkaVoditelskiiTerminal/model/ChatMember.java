/*
 * Wraps a KeyedItem as a chat participant with an id (left), a group (right), a display name
 * (extra) and a key built from id and group. fromJson reads JSON and always ends with refreshKey.
 * buildJson writes the fields back, and getRoleName picks the label shown for the member. Equality
 * compares only the base model's item id.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.KeyedItem;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class ChatMember extends Model<KeyedItem> {

    public ChatMember() {
        item = new KeyedItem();
    }

    public ChatMember(KeyedItem memberItem) {
        item = memberItem;
    }

    public ChatMember(JSONObject object) {
        item = new KeyedItem();
        fromJson(object);
    }

    /**
     * Fills the new record through the base model's loadJson with the given string.
     */
    public ChatMember(String id) {
        item = new KeyedItem();
        this.loadJson(id);
    }

    public static final Parcelable.Creator<ChatMember> CREATOR = new ModelCreatorFactory<ChatMember>().create(ChatMember.class);

    public String getId() {
        return item.left;
    }

    public String getGroup() {
        return item.right;
    }

    /**
     * A non-empty name is returned as is. Otherwise the group picks a localized label: "operator"
     * gives the operator string, "customer" and "client" both give the client string, and any
     * other group gives an empty string. A null group is mapped to "" first because switching on a
     * null string throws NullPointerException.
     */
    public String getRoleName() {
        if (StringUtils.isEmpty(item.extra)) {
            switch (item.right == null ? "" : item.right) {
                case "operator":
                    return App.getAppContext().getString(R.string.operator);
                case "customer":
                case "client":
                    return App.getAppContext().getString(R.string.client);
            }
            return "";
        }
        return item.extra;
    }

    public void setId(String id) {
        item.left = id;
        refreshKey();
    }

    /**
     * Unlike setId this does not rebuild the key, which stays out of step with the group until
     * refreshKey runs, as it does at the end of fromJson.
     */
    public void setGroup(String group) {
        item.right = group;
    }

    public void refreshKey() {
        item.key = KeyedItem.buildKey(item.left, item.right);
    }

    /**
     * Sets the key directly; fromJson overwrites it with refreshKey at its end.
     */
    public void setGlobalId(String globalId) {
        item.key = globalId;
    }

    public void setName(String name) {
        item.extra = name;
    }

    @Override
    public JSONObject toJson() {
        return buildJson(false);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChatMember)
            return this.getItemId().equals(((ChatMember)obj).getItemId());
        else
            return false;
    }

    /**
     * With inMessage true the globalId is left out; id, name and group are written only when
     * non-null.
     */
    public JSONObject buildJson(boolean inMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (item.left != null)
                jsonObject.put("id", item.left);
            if (!inMessage)
                if (item.key != null)
                    jsonObject.put("globalId", item.key);
            if (item.extra != null)
                jsonObject.put("name", item.extra);
            if (item.right != null)
                jsonObject.put("group", item.right);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Absent or null keys leave fields unchanged. Because refreshKey runs last, the stored key
     * always follows id and group, whatever globalId held.
     */
    @Override
    public void fromJson(JSONObject object) {
        try {
            if (object.has("id") && !object.isNull("id")) this.setId(object.getString("id"));
            if (object.has("globalId") && !object.isNull("globalId"))
                this.setGlobalId(object.getString("globalId"));
            if (object.has("name") && !object.isNull("name")) this.setName(object.getString("name"));
            if (object.has("group") && !object.isNull("group"))
                this.setGroup(object.getString("group"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshKey();
    }

}
