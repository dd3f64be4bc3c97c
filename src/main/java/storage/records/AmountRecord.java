/*
 * Money pair keyed by a string id; the chained assignment starts both amount and total at
 * BigDecimal.ZERO.
 */
package storage.records;

import java.math.BigDecimal;

public class AmountRecord implements Identifiable {
    public String id;
    public BigDecimal amount;
    public BigDecimal total = amount = BigDecimal.ZERO;

    @Override
    public String getId() {
        return id;
    }
}
