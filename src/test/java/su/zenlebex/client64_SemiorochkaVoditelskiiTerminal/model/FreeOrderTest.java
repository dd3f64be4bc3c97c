package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A free order as the server lists it (one '|'-separated field of an NFORDS line), parsed with the
 * service's global extras as the free-orders list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeOrderTest {

    @Test
    public void freeOrderLineGivesPriceAddressesAndExtras() throws Exception {
        List<GlobalExtra> globalExtras = Arrays.asList(
                new GlobalExtra(new JSONObject("{\"id\":3,\"name\":\"Детское кресло\",\"short_name\":\"Кресло\"}")),
                new GlobalExtra(new JSONObject("{\"id\":5,\"name\":\"Багаж\",\"short_name\":\"Багаж\"}")),
                new GlobalExtra(new JSONObject("{\"id\":8,\"name\":\"Животное\",\"short_name\":\"Зверь\"}")));
        // Amount 250-20+30 gives a total of 260. The doubled backslash keeps the escape literal in
        // the string, and the parser reads it as ';'. Extras 3x2,5x1 show as "Кресло x2, Багаж", a
        // count of 1 without a multiplier, after the comment; extra 8 is not listed, so it does
        // not show.
        String line = "2001|4|250-20+30|ул. Ленина, 1|ул. Мира, 5|коммент\\u003B срочно|Иван|55.75|37.61|12:30"
                + "|Такси|12.5|#FF0000||3x2,5x1|ООО Ромашка|True";

        FreeOrder order = new FreeOrder(line, true, globalExtras);

        assertEquals(Integer.valueOf(2001), order.getId());
        assertEquals("250", order.getAmount());
        // compareTo ignores scale, so 260 and 260.00 both pass.
        assertEquals(0, new BigDecimal("260").compareTo(order.getTotal()));
        assertEquals("ул. Ленина, 1", order.getSrc());
        assertEquals("ул. Мира, 5", order.getDst());
        assertEquals("коммент; срочно Кресло x2, Багаж", order.getComment());
        assertEquals(55.75f, order.lat, 0.0001f);
        assertEquals(37.61f, order.lon, 0.0001f);
        // #FF0000 gets full alpha, 0xFFFF0000; the empty field after it gives a null background.
        assertEquals(Integer.valueOf(0xFFFF0000), order.getForegroundColor());
        assertNull(order.getBackgroundColor());
        assertEquals("ООО Ромашка", order.getCounterparty());
        assertTrue(order.isAbandoned());
    }

    @Test
    public void freeOrderLineWithAnEmptyFeeStillParses() {
        // Only 13 fields and an empty fee: the fee is null and the total is the amount alone, 300.
        FreeOrder order = new FreeOrder("2002|4|300|ул. Ленина, 1|ул. Мира, 5||Иван|55.75|37.61|12:30|Такси||#FF0000",
                true, Arrays.<GlobalExtra>asList());

        assertNull(order.fee);
        assertEquals(0, new BigDecimal("300").compareTo(order.getTotal()));
        assertEquals(Integer.valueOf(0xFFFF0000), order.getForegroundColor());
    }
}
