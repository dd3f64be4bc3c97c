/*
 * Describes a server entry by storing its values in the fields of a ReferenceRecord: host in code,
 * port in parentId, title in name, plus id. getHostPort and toString build display text from those
 * fields. toJson and fromJson move the fields to and from JSON, writing host only when non-empty
 * and port only when set.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.ReferenceRecord;

public class Server extends ParcelableJsonObject {

    public static final Parcelable.Creator<Server> CREATOR
            = new ModelCreatorFactory<Server>().create(Server.class);

    public ReferenceRecord serverData;

    public Server() {
        serverData = new ReferenceRecord();
    }

    public String getHost() {
        return serverData.code;
    }

    public void setHost(String host) {
        this.serverData.code = host;
    }

    /**
     * Joins whichever parts are set: host "h" with port 80 gives "h:80", a port alone gives ":80",
     * and neither gives an empty string.
     */
    public String getHostPort() {
        String value = "";
        if (!StringUtils.isEmpty(serverData.code))
            value += serverData.code;
        if (serverData.parentId != null)
            value += ":" + serverData.parentId;
        return value;
    }

    public void setId(Integer id) {
        this.serverData.id = id;
    }

    public void setTitle(String title) {
        this.serverData.name = title;
    }

    public void setPort(Integer port) {
        this.serverData.parentId = port;
    }


    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // A null id or title makes put remove the key, so those keys may be absent from the
            // output.
            obj.put("id", this.serverData.id);
            obj.put("title", this.serverData.name);
            if(!StringUtils.isEmpty(serverData.code))
                obj.put("host", this.serverData.code);
            if (this.serverData.parentId != null)
                obj.put("port", this.serverData.parentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Only keys that are present and non-null overwrite fields, so a toJson result read
            // into a fresh Server restores the same values.
            if (json.has("id") && !json.isNull("id"))
                this.setId(json.getInt("id"));
            if (json.has("title") && !json.isNull("title"))
                this.setTitle(json.getString("title"));
            if (json.has("host") && !json.isNull("host"))
                this.setHost(json.getString("host"));
            // A non-numeric port throws and ends the read after id, title and host have already
            // been applied.
            if (json.has("port") && !json.isNull("port"))
                this.setPort(json.getInt("port"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // A name "Main" with host "h" and port 80 prints "Main <h:80>"; with nothing set the
        // result is "<>".
        String value = "";
        if (!StringUtils.isEmpty(serverData.name)) {
            value += serverData.name + " ";
        }

        return value + "<" + getHostPort() + ">";
    }
}
