package pricing;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriceModifier;

/**
 * One-item list for Order.setDiscounts: the percent discount given as a plain number in the order attributes
 */
public class PercentDiscountFallback {
    public static List<PriceModifier> create(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
