/*
 * Supplies raw audio IDs for greeting, price prompt, thanks and amounts.
 */
package app.speech;

import java.util.List;

public interface SpeechPhrases {

    Integer getPrice();

    Integer getHello();

    Integer getThankYou();

    List<Integer> amountResIds(double am);

}
