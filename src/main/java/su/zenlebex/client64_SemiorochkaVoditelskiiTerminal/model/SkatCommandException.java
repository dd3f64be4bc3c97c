/*
 * Carries an error's class name and string arguments in a ListRecord, with the class in id and the
 * args in values. It converts them to and from JSON under the keys errorClass and errorArgs.
 * SkatCommand stores only the record: it takes item after building an instance and wraps the
 * record again through the record constructor when writing JSON.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.records.ListRecord;

public class SkatCommandException extends Model<ListRecord> {
    public static final Parcelable.Creator<SkatCommandException> CREATOR
            = new ModelCreatorFactory<SkatCommandException>().create(SkatCommandException.class);

    public SkatCommandException() {
        this.item = new ListRecord();
    }

    public SkatCommandException(JSONObject json) {
        this.item = new ListRecord();
        fromJson(json);
    }

    public SkatCommandException(ListRecord record) {
        // Keeps the given record itself, so setters here change the record held by the caller too.
        this.item = record;
    }

    public SkatCommandException(String errorClass, List<String> errorArgs) {
        this.item = new ListRecord();
        setErrorClass(errorClass);
        setErrorArgs(errorArgs);
    }

    public void setErrorClass(String errorClass) {
        this.item.id = errorClass;
    }

    public void setErrorArgs(List<String> errorArgs) {
        this.item.values = errorArgs;
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorClass", this.item.id);
            // errorClass is always passed to put, so a null class drops that key; errorArgs is
            // written only when the list exists.
            if (this.item.values != null)
                obj.put("errorArgs", new JSONArray(this.item.values));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("errorClass") && !json.isNull("errorClass"))
                this.setErrorClass(json.getString("errorClass"));
            // The args are read into a new list that replaces any previous one; a missing key
            // leaves the old args in place.
            if (json.has("errorArgs") && !json.isNull("errorArgs")) {
                List<String> errorArgs = new ArrayList<>();
                JSONArray args = json.getJSONArray("errorArgs");
                for (int i = 0; i < args.length(); i++)
                    errorArgs.add(args.getString(i));
                this.setErrorArgs(errorArgs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
