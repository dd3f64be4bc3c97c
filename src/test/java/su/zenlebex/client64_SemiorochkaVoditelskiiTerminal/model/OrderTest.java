/*
 * Builds Order objects from JSON shaped like the server's order offer and checks the address,
 * contact, extras and price text the order screens show, along with the BigDecimal sums. Each test
 * parses its own JSON on its own, and the Robolectric application context supplies the string
 * resources.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An order offered by the server ($ORDJSON;&lt;json&gt;, the json handed to new Order(String)) as the order
 * screens show it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * The street is padded with spaces, and the expected from-address shows it trimmed; status 2
     * is expected to read as confirmed.
     */
    static final String OFFER = "{\"id\":1001,\"attributes\":{\"status\":2,\"note\":\"подъезд 2\","
            + "\"from\":{\"cityName\":\"Москва\",\"street\":\" ул. Ленина \",\"house\":\"1\",\"porch\":\"2\","
            + "\"latitude\":55.751,\"longitude\":37.618},"
            + "\"to\":\"Вокзал\","
            + "\"waypoints\":[{\"street\":\"ул. Мира\",\"house\":\"5\",\"markup\":\"15\"}],"
            + "\"client\":{\"name\":\"Иван\",\"phone\":\"+70000000000\",\"isCounterparty\":true,"
            + "\"counterpartyName\":\"ООО Ромашка\"},"
            + "\"noncashPayment\":true,"
            + "\"tariff\":{\"id\":7,\"name\":\"Город\",\"fare\":\"300\",\"discount\":\"50\",\"isDiscountInPercent\":false},"
            + "\"extras\":[{\"enabled\":true,\"extraId\":3,\"count\":2,\"price\":\"40\",\"shortName\":\"Кресло\"}]}}";

    @Test
    public void offeredOrderShowsAddressesContactsAndPrice() {
        Context context = RuntimeEnvironment.getApplication();
        Order order = new Order(OFFER);

        assertEquals(Integer.valueOf(1001), order.getId());
        assertEquals("Подтверждён", order.getStatusText(context));
        assertEquals("подъезд 2", order.getNote());
        assertEquals("Москва, ул. Ленина, д. 1, под. 2", order.getFromPlace().formatAddress(context));
        assertEquals("Вокзал", order.getToPlace().formatAddress(context));
        assertEquals("ул. Мира, д. 5", order.getWaypoints().get(0).formatAddress(context));
        assertEquals("Контрагент\nБезналичный расчёт", order.describeContact(context));
        assertEquals("Кресло x2", order.getExtrasText());
        // tariff fare 300, markups: waypoint 15 + extras 2 x 40; the tariff's fixed discount 50
        assertEquals("300+95-50", order.getPriceText(true));
        // 300 plus the 95 markup is 395, less the fixed 50 is 345. assertEquals on BigDecimal also
        // compares scale, so the result must carry two decimals.
        assertEquals(new BigDecimal("345.00"), order.applyDiscount(order.applyMarkup(new BigDecimal("300"))));
    }

    @Test
    public void percentMarkupsCountTheirFractionOfTheFare() {
        // a pre-order whose rate code carries its fare and a percent markup: 500 + 12.5 %
        Order reserved = new Order("{\"id\":1002,\"attributes\":{\"time\":{\"reservation\":\"2026-12-12T18:30:00\"},"
                + "\"tariff\":{\"id\":\"_500+12.5%\"}}}");
        // compareTo ignores scale: 500 × 1.125 = 562.5 matches 562.50 whatever the scale of
        // getTotalFare.
        assertEquals(0, new BigDecimal("562.50").compareTo(reserved.getTotalFare()));

        // the operator's markup of 12.5 %
        Order order = new Order("{\"id\":1003,\"attributes\":{\"operatorMarkup\":\"12.5\",\"isOperatorMarkupInPercent\":true}}");
        // 200 plus 12.5 % of 200 (25) gives 225.
        assertEquals(0, new BigDecimal("225").compareTo(order.applyMarkup(new BigDecimal("200"))));
    }

    @Test
    public void tariffsDiscountAndBonusAreBothTaken() {
        Order order = new Order("{\"id\":1004,\"attributes\":{\"tariff\":{\"id\":7,\"discount\":\"10\","
                + "\"isDiscountInPercent\":true,\"bonus\":\"50\",\"isBonusInPercent\":false}}}");
        // 10 % of 300 and the bonus of 50
        assertEquals(new BigDecimal("220.00"), order.applyDiscount(new BigDecimal("300")));
    }
}
