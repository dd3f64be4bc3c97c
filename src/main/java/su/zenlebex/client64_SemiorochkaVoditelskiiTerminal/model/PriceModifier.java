/*
 * Models a named price adjustment with an optional fixed amount and an optional percent, kept in
 * an AmountRecord. It converts to and from JSON, and parseList builds a list from an object whose
 * keys are the modifier names.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import storage.records.AmountRecord;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class PriceModifier extends Model<AmountRecord> {

    public final static Parcelable.Creator<PriceModifier> CREATOR = new ModelCreatorFactory<PriceModifier>().create(PriceModifier.class);

    public PriceModifier() {
        item = new AmountRecord();
    }

    public PriceModifier(String name, BigDecimal amount, BigDecimal percent) {
        item = new AmountRecord();
        setAmount(amount);
        setPercent(percent);
        setName(name);
    }

    public PriceModifier(JSONObject json) {
        item = new AmountRecord();
        fromJson(json);
    }

    public PriceModifier(AmountRecord source) {
        item = source;
    }

    public BigDecimal getAmount() {
        return item.amount;
    }

    // The name is stored in the record's id field and the percent in its total field.
    public String getName() {
        return item.id;
    }

    public BigDecimal getPercent() {
        return item.total;
    }

    public void setAmount(BigDecimal value) {
        item.amount = value;
    }

    public void setName(String value) {
        item.id = value;
    }

    public void setPercent(BigDecimal value) {
        item.total = value;
    }

    // toPlainString writes the amounts without exponent notation, so the strings parse back
    // through the BigDecimal string constructor.
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", item.id);
            json.put("amount", (item.amount != null) ? item.amount.toPlainString() : null);
            json.put("percent", (item.total != null) ? item.total.toPlainString() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // "name" is required: without it getString throws and amount and percent are not read. isNull
    // is true for missing keys, so an absent amount or percent stays as it was.
    public void fromJson(JSONObject value) {
        try {
            setName(value.getString("name"));
            if (!value.isNull("amount"))
                setAmount(new BigDecimal(value.getString("amount")));
            if (!value.isNull("percent"))
                setPercent(new BigDecimal(value.getString("percent")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Each key is a modifier name mapped to an object holding its amount and percent. Keys whose
    // value is not an object are skipped, and a null input yields an empty list.
    public static List<PriceModifier> parseList(JSONObject json) {
        List<PriceModifier> result = new ArrayList<>();
        if (json == null)
            return result;
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                JSONObject data = json.getJSONObject(name);
                // Copies the key into the nested object, and so changes the caller's JSON, because
                // fromJson reads the name from there.
                data.put("name", name);
                result.add(new PriceModifier(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
