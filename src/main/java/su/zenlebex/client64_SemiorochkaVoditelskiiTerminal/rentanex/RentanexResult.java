/*
 * Holds the three money parts of a taximeter result: tariff price, markup and discount. It derives
 * a subtotal and a total from them. JSON conversion and the Parcelable CREATOR let the values be
 * stored and passed between components.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex;

import android.os.Parcelable;

import app.support.ModelCreatorFactory;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ParcelableJsonObject;

/**
 * Результат расчета таксометра: сумма, наценка и скидка
 */
public class RentanexResult extends ParcelableJsonObject {

    /**
     * Leaves all three amounts null, so fromJson or direct field assignment must fill them before
     * getTotal or getSubtotal is called.
     */
    public RentanexResult() {

    }

    /**
     * Конструктор
     * @param p сумма заказа
     * @param m сумма наценки
     * @param d сумма скидки
     */
    public RentanexResult(BigDecimal p,BigDecimal m,BigDecimal d) {
        price = p;
        markup = m;
        discount = d;
    }

    /** Возвращает итоговую сумму вмечая скидку и наценку*/
    public final BigDecimal getTotal() {
        // Markup is added and discount is subtracted, for example price 100, markup 20, discount
        // 150 gives -30.
        final BigDecimal r = price.add(markup).subtract(discount);
        // Clamps a negative result to zero, so the example above returns 0 rather than -30.
        return r.max(BigDecimal.ZERO);
    }

    /** Возвращает сумму с наценкой, без учета скидки */
    public final BigDecimal getSubtotal() {
        // The discount is deliberately left out, so this can be larger than getTotal.
        return price.add(markup);
    }

    /** Сумма по тарифу */
    public BigDecimal price;
    public BigDecimal markup;
    public BigDecimal discount;



    @Override
    public JSONObject toJson() {
        final JSONObject result = new JSONObject();
        try {
            result.put("price", price);
            result.put("markup", markup);
            result.put("discount", discount);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void fromJson(JSONObject object) {
        try {
            // Absent or JSON-null keys are skipped and the previous value is kept. A JSONException
            // stops reading the remaining fields.
            if(object.has("price") && !object.isNull("price"))
                price = new BigDecimal(object.getString("price"));
            if(object.has("markup") && !object.isNull("markup"))
                markup = new BigDecimal(object.getString("markup"));
            if(object.has("discount") && !object.isNull("discount"))
                discount = new BigDecimal(object.getString("discount"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows instances to be restored from a Parcel through ModelCreatorFactory.
     */
    public static final Parcelable.Creator<RentanexResult> CREATOR =
            new ModelCreatorFactory<RentanexResult>().create(RentanexResult.class);
}
