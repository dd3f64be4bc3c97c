/*
 * Charges a fixed price in place of distance and time. The distance amount is always fixAmount and
 * the time amount is always zero. Stand time accrues only when applyStand is set, so TaxCounter's
 * total becomes fixAmount plus any stand charge. The fixed price can be replaced later through
 * setFixAmount.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.counters;

import android.os.Parcelable;

import app.support.AppLog;
import app.support.ModelCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class FixTaxCounter extends TaxCounter {

    public BigDecimal fixAmount = BigDecimal.ZERO;
    /**
     * toJson does not write this flag and fromJson does not read it.
     */
    public boolean applyStand = false;

    public FixTaxCounter(Order o, Rate rate, BigDecimal price, boolean applyStand) {
        super(o, rate, 0);
        AppLog.logDebug("skat","Создаем фиксированный счетчик на тариф "+rate.getLocalizedName());
        fixAmount = price;
        this.applyStand = applyStand;
    }

    public void setFixAmount(BigDecimal a) {
        AppLog.logDebug("skat","Обновляем фикс счетчик. Новая цена: "+a);
        fixAmount = a;
    }

    @Override
    public JSONObject toJson() {
        final JSONObject o = super.toJson();
        try {
            o.put("fix_amount", fixAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public void fromJson(JSONObject o) {
        super.fromJson(o);
        try {
            if (o.has("fix_amount"))
                fixAmount = new BigDecimal(o.getString("fix_amount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int incrementStandTime() {
        // When the flag is off, standTime stays unchanged and 0 is returned, so getStandAmount
        // keeps using the last value.
        if (applyStand)
            return ++standTime;
        else {
            AppLog.logDebug("skat","Не учитываем стоянку на фикс тарифе");
            return 0;
        }
    }

    @Override
    public BigDecimal getDistanceAmount() {
        // For example, fixAmount 300 with 600 s of stand, 5 free minutes and 10 per minute gives
        // 300 + (10 − 5) × 10 = 350.
        return fixAmount;
    }

    @Override
    public BigDecimal getTimeAmount() {
        return BigDecimal.ZERO;
    }

    public static final Parcelable.Creator<FixTaxCounter> CREATOR =
            new ModelCreatorFactory<FixTaxCounter>().create(FixTaxCounter.class);
}
