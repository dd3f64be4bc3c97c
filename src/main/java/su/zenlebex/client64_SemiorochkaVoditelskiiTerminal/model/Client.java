/*
 * Wraps an IntIdRecord as a client whose fields sit in record columns with other names: the name
 * in code, the phone in name, the counterparty name in note and the counterparty flag in checked.
 * getDisplayName builds the label shown for the client from these. toJson and fromJson map them to
 * JSON keys of their own.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ModelCreatorFactory;
import app.support.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.IntIdRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class Client extends Model<IntIdRecord> {

    public Client() {
        item = new IntIdRecord();
    }

    public Client(IntIdRecord clientItem) {
        item = clientItem;
    }

    public static final Parcelable.Creator<Client> CREATOR = new ModelCreatorFactory<Client>().create(Client.class);

    public String getCounterpartyName() {
        return item.note;
    }

    public String getName() {
        return item.code;
    }

    public String getPhone() {
        return item.name;
    }

    /**
     * A client that is not a counterparty shows its name. For a counterparty, an empty
     * counterparty name is replaced by the localized counterparty string. If the name is non-empty
     * the result is "name (counterparty)", otherwise the counterparty name alone; name "A" with
     * counterparty name "B" gives "A (B)".
     */
    public String getDisplayName(Context context) {
        if (this.isCounterparty()) {
            String counterpartyName = getCounterpartyName();
            if (StringUtils.isEmpty(counterpartyName)) counterpartyName = context.getString(R.string.counterparty);
            return (this.hasCounterpartyName() ? String.format("%s (%s)", getName(), counterpartyName) : counterpartyName);
        }
        else {
            return getName();
        }
    }

    /**
     * True when the client name, stored in code, is non-empty.
     */
    public boolean hasCounterpartyName() { return item.code != null && !item.code.isEmpty(); }

    /**
     * An empty string still counts as set; only null does not.
     */
    public Boolean isPhoneSet() {
        return item.name != null;
    }

    public boolean isCounterparty() {
        return item.checked;
    }

    public void setCounterparty(boolean counterparty) {
        item.checked = counterparty;
    }

    public void setCounterpartyName(String counterpartyName) {
        item.note = counterpartyName;
    }

    public void setName(String name) {
        item.code = name;
    }

    public void setPhone(String phone) {
        item.name = phone;
    }

    /**
     * A null name, phone or counterparty name is dropped, since org.json removes a key put with a
     * null value.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.getName());
            jsonObject.put("phone", this.getPhone());
            jsonObject.put("isCounterparty", this.isCounterparty());
            jsonObject.put("counterpartyName", this.getCounterpartyName());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * isCounterparty and counterpartyName are read without the null check used for the other keys.
     * A value that cannot be read as a boolean throws, and the counterparty name after it is then
     * skipped.
     */
    @Override
    public void fromJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                this.setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("phone") && !jsonObject.isNull("phone")) {
                this.setPhone(jsonObject.getString("phone"));
            }
            if (jsonObject.has("isCounterparty")) {
                this.setCounterparty(jsonObject.getBoolean("isCounterparty"));
            }
            if (jsonObject.has("counterpartyName")) {
                this.setCounterpartyName(jsonObject.getString("counterpartyName"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
