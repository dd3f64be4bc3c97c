/*
 * Models one named command with a request number, a list of string params and an optional error,
 * all kept in a GroupRecord. The record stores the name in id, the request number in title, the
 * params in items and the error in owner. A command can be built from a four-part string array,
 * from a name with params, or from JSON. toJson writes the same fields back, with the error nested
 * as a SkatCommandException object. The error is held as a ListRecord, and SkatCommandException
 * converts between that record and JSON.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.records.GroupRecord;
import storage.records.ListRecord;

public class SkatCommand extends Model<GroupRecord> {
    public static final Parcelable.Creator<SkatCommand> CREATOR
            = new ModelCreatorFactory<SkatCommand>().create(SkatCommand.class);

    public SkatCommand() {
        this.item = new GroupRecord();
    }

    /**
     * Expects at least four entries: request number, name, error class, then either one param or a
     * JSON array of error args. {"7","ping","","ok"} gives params ["ok"] and no error;
     * {"7","ping","E","[\"a\"]"} gives no params and error E with args [a].
     */
    public SkatCommand(String[] data) {
        this.item = new GroupRecord();
        setRequestNumber(data[0]);
        setName(data[1]);
        if (StringUtils.isEmpty(data[2])) {
            // The one-element list is copied into an ArrayList so it can grow later.
            setParams(new ArrayList<>(Arrays.asList(data[3])));
            setException(null);
        } else {
            setParams(null);
            try {
                // If data[3] is not a JSON array, the failure is printed, no error is set, and
                // params stay null.
                JSONArray errorArgs = new JSONArray(data[3]);
                List<String> values = new ArrayList<>();
                for (int i = 0; i < errorArgs.length(); i++) {
                    values.add(errorArgs.getString(i));
                }
                setException(new SkatCommandException(data[2], values).item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public SkatCommand(String name, String[] params) {
        this.item = new GroupRecord();
        setName(name);
        // Arrays.asList uses the caller's array as backing storage, so the list is fixed-size and
        // later writes to that array show up in params.
        setParams(Arrays.asList(params));
        setRequestNumber(null);
        setException(null);
    }

    public ListRecord getException() {
        return item.owner;
    }

    public String getRequestNumber() {
        return item.title;
    }

    public List<String> getParams() {
        return item.items;
    }

    public void setException(ListRecord except) {
        this.item.owner = except;
    }

    public void setName(String name) {
        this.item.id = name;
    }

    public void setParams(List<String> params) {
        this.item.items = params;
    }

    public void setRequestNumber(String requestNumber) {
        this.item.title = requestNumber;
    }

    public boolean matchesName(String name) {
        // Requires a name to have been set; with none, equals is called on null and throws.
        return item.id.equals(name);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // A null name makes put drop the key, while the other keys are added only when their
            // fields are non-null.
            obj.put("name", this.item.id);
            if (this.item.items != null)
                obj.put("params", new JSONArray(this.item.items));
            if (this.item.title != null)
                obj.put("requestNumber", this.item.title);
            if (this.item.owner != null)
                obj.put("exception", new SkatCommandException(this.item.owner).toJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name"))
                this.setName(json.getString("name"));

            if (json.has("params") && !json.isNull("params")) {
                // Params are rebuilt as a new list each time, so a previous list is replaced
                // rather than appended to.
                List<String> params = new ArrayList<>();
                JSONArray args = json.getJSONArray("params");
                for (int i = 0; i < args.length(); i++)
                    params.add(args.getString(i));
                this.setParams(params);
            }
            if (json.has("requestNumber") && !json.isNull("requestNumber"))
                this.setRequestNumber(json.getString("requestNumber"));
            if (json.has("exception") && !json.isNull("exception")) {
                SkatCommandException exception = new SkatCommandException(json.getJSONObject("exception"));
                this.setException(exception.item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
