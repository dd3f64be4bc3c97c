package pricing;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriceModifier;

/**
 * One-item list for Order.setDiscounts: the discount given in percent after '-' in a rate code ("12-5%")
 */
public class NamedPercentDiscount {
    public static List<PriceModifier> create(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
