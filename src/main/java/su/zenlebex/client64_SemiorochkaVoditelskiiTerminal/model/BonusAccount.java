/*
 * Holds a single bonus balance and converts it to and from a JSON object with one "balance" key.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusAccount extends ParcelableJsonObject {
    public static final Parcelable.Creator<BonusAccount> CREATOR = new ModelCreatorFactory<BonusAccount>().create(BonusAccount.class);

    private double balance;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * A NaN or infinite balance makes put throw; the exception is printed and an empty object is
     * returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("balance", this.getBalance());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * A missing or non-numeric balance throws JSONException, which is printed, and the previous
     * balance is kept (0.0 on a new object).
     */
    @Override
    public void fromJson(JSONObject obj) {
        try {
            this.setBalance(obj.getDouble("balance"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
