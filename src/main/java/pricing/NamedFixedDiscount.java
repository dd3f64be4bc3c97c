package pricing;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriceModifier;

/**
 * One-item list for Order.setDiscounts: the fixed discount given after '-' in a rate code ("12-50")
 */
public class NamedFixedDiscount {
    public static List<PriceModifier> create(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
