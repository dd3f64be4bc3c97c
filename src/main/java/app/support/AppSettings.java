package app.support;

/**
 * Описание валюты: код, название, знак и формат суммы
 */
public class AppSettings {
    public final String code;
    public final String name;
    public final String symbol;
    public final String currencySymbol;
    public final String format;

    public AppSettings(String code, String name, String symbol, String format) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
        this.currencySymbol = symbol;
        this.format = format;
    }
}
