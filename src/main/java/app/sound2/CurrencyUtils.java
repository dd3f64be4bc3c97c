/*
 * Formats money amounts as text, optionally followed by the symbol of the currency chosen in the
 * app's default preferences. A fixed table maps lowercase currency keys to AppSettings entries,
 * and getCurrency looks up the stored "currency" preference in it, falling back to "rur". The
 * string and BigDecimal entry points all become text and go through formatText. formatText parses
 * the text to a double for formatAmount and keeps text that does not parse as a number as it is.
 */
package app.sound2;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.AppSettings;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

public class CurrencyUtils {

    /**
     * Keyed by the lowercase string stored under the "currency" preference; it is filled once in
     * the static block and read-only afterwards.
     */
    private final static Map<String, AppSettings> currencies;

    static {
        Map<String, AppSettings> tempMap = new HashMap<String, AppSettings>();
        tempMap.put("eur", new AppSettings("eur", "EUR", "€", "%.2f"));
        tempMap.put("usd", new AppSettings("rur", "USD", "$", "%.2f"));
        tempMap.put("rur", new AppSettings("rur", "руб.", "₽", "%.0f"));
        tempMap.put("kzt", new AppSettings("kzt", "тг.", "₸", "%.0f"));
        tempMap.put("azn", new AppSettings("azn", "azn", "₼", "%.2f"));
        tempMap.put("amd", new AppSettings("amd", "AMD", "֏", "%.2f"));
        tempMap.put("tjs", new AppSettings("tjs", "сом.", "с.", "%.2f"));
        tempMap.put("byn", new AppSettings("byn", "руб.", "р.", "%.2f"));
        tempMap.put("irr", new AppSettings("irr", "IRR", "﷼", "%.2f"));
        tempMap.put("czk", new AppSettings("czk", "Kč", "Kč", "%.2f"));
        tempMap.put("gel", new AppSettings("gel", "ლარი", "₾", "%.2f"));
        tempMap.put("kgs", new AppSettings("kgs", "сом", "с", "%.2f"));
        tempMap.put("uah", new AppSettings("uah", "грн", "₴", "%.2f"));
        tempMap.put("uzs", new AppSettings("uzs", "сўм", "сўм", "%.2f"));
        tempMap.put("inr", new AppSettings("inr", "Rs.", "₹", "%.2f"));
        tempMap.put("sek", new AppSettings("sek", "kr", "kr", "%.2f"));
        tempMap.put("chf", new AppSettings("chf", "CHF", "CHF", "%.2f"));
        tempMap.put("bob", new AppSettings("bob", "BOB", "Bs", "%.2f"));
        tempMap.put("dkk", new AppSettings("dkk", "kr", "kr", "%.2f"));
        tempMap.put("xof", new AppSettings("xof", "BCEAO", "₣", "%.2f"));
        tempMap.put("xaf", new AppSettings("xaf", "BEAC", "₣", "%.2f"));
        tempMap.put("ghs", new AppSettings("ghs", "Cedi", "GH₵", "%.2f"));
        tempMap.put("ngn", new AppSettings("ngn", "Naira", "₦", "%.2f"));
        tempMap.put("all", new AppSettings("all", "Lek", "L", "%.2f"));
        tempMap.put("tmt", new AppSettings("tmt", "TMT", "T", "%.2f"));
        tempMap.put("try", new AppSettings("try", "TRY", "₺", "%.2f"));
        tempMap.put("pln", new AppSettings("pln", "PLN", "zł", "%.2f"));
        tempMap.put("aud", new AppSettings("aud", "AUD", "A$", "%.2f"));

        // The unmodifiable wrapper makes any later put throw UnsupportedOperationException, so
        // every caller sees the same table.
        currencies = Collections.unmodifiableMap(tempMap);
    }

    /**
     * For example 12.0 gives "12" and 12.5 gives "12.50", or "12,50" in a locale that uses a
     * comma; with appendCode the symbol follows after a space, as in "12 ₽" for the default
     * currency.
     */
    public static String formatAmount(Context context, double amount, boolean appendCode) {
        // Whole amounts are shown without a fractional part
        String resultText = amount == (long) amount
                ? String.format(Locale.getDefault(), "%d", (long) amount)
                : String.format(Locale.getDefault(), "%.2f", amount);

        if (!appendCode) {
            return resultText;
        }

        AppSettings currency = getCurrency(context);

        return String.format(Locale.getDefault(), "%s %s", resultText, currency.symbol);
    }

    public static String formatText(Context context, String input, boolean appendCode) {
        try {
            return formatAmount(context, Double.parseDouble(input), appendCode);
        } catch (NumberFormatException ex) {
            if (!appendCode) {
                return input;
            }

            AppSettings currency = getCurrency(context);

            return String.format(Locale.getDefault(), "%s %s", input, currency.symbol);
        }
    }

    public static AppSettings getCurrency(Context context) {
        SharedPreferences prefs = App.getDefaultPreferences();
        // With no stored preference the key is "rur"; a stored key that is not in the table gives
        // null, which is replaced below.
        AppSettings currency = currencies.get(prefs.getString("currency", "rur"));

        if (currency == null) {
            currency = currencies.get("rur");
        }

        return currency;
    }

    public static String formatWithCurrency(Context context, String amount) {
        return formatText(context, amount, true);
    }

    public static String formatDecimal(Context context, BigDecimal amount, boolean appendCode) {
        // A null amount is formatted as zero. BigDecimal.toString may use exponent form, e.g.
        // "1E+3", which Double.parseDouble still reads as 1000, giving "1000".
        return formatText(context, amount != null ? amount.toString() : "0", appendCode);
    }

    public static String formatPrice(Context context, BigDecimal amount, boolean appendCode) {
        // Passes straight to formatDecimal, so prices and other decimals format the same way.
        return formatDecimal(context, amount, appendCode);
    }
}
