package pricing;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PriceModifier;

/**
 * One-item list for Order.setDiscounts: the percent discount of the order's tariff ("discount" with "isDiscountInPercent")
 */
public class PercentDiscountRule {
    public static List<PriceModifier> create(PriceModifier modifier) {
        List<PriceModifier> list = new ArrayList<>();
        list.add(modifier);
        return list;
    }
}
