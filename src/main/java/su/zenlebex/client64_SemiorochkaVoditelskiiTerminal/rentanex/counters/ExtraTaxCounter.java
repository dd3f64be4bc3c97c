/*
 * Charges a GlobalExtra under a Rate with no order. It reuses TaxCounter's distance, stand and
 * time amounts, then adds the rate's pick-up charge and raises the sum to the rate's minimum fare.
 * The extra is stored in JSON beside the base fields, and its short name replaces the rate name on
 * the invoice.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class ExtraTaxCounter extends TaxCounter {
    private GlobalExtra globalExtra;

    public ExtraTaxCounter(GlobalExtra extra, Rate rate, int sortKey) {
        super(null, rate, sortKey);
        globalExtra = extra;
    }


    /**
     * super(o) calls the overridden fromJson, so globalExtra is restored inside the base
     * constructor. This works because the field has no initializer that would reset it afterwards.
     */
    public ExtraTaxCounter(JSONObject o) {
        super(o);
    }

    /**
     * Возвращает общую сумму, но не меньше минимальной стоимости тарифа
     */
    @Override
    public BigDecimal getTotalAmount() {
        // For example, a base total of 80 plus a pick-up of 30 gives 110. With a minimum fare of
        // 150, the method returns 150.
        final BigDecimal a = BigDecimal.ZERO.add(super.getTotalAmount()).add(rate.getPickUp());
        if (a.compareTo(rate.getMinFare()) <= 0) {
            return rate.getMinFare();
        }
        return a;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject o = super.toJson();
        try {
            // If globalExtra is null, the resulting exception is caught and the key is simply
            // omitted.
            o.put("globalExtra", globalExtra.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public void fromJson(JSONObject o) {
        super.fromJson(o);
        try {
            if (o.has("globalExtra"))
                globalExtra = new GlobalExtra(o.getJSONObject("globalExtra"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject buildInvoiceJson() {
        final JSONObject json = super.buildInvoiceJson();
        try {
            // Overwrites the rate name set by the base method.
            json.put("name", getGlobalExtra().getShortName());
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return json;
    }

    public GlobalExtra getGlobalExtra() {
        return globalExtra;
    }

    public static final Parcelable.Creator<ExtraTaxCounter> CREATOR =
            new ModelCreatorFactory<ExtraTaxCounter>().create(ExtraTaxCounter.class);
}
