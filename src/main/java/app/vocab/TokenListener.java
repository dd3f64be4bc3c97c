/*
 * Callback that takes an integer token type for a token event.
 */
package app.vocab;

import java.util.EventListener;

public interface TokenListener extends EventListener {

    void onTokenEvent(int type);

}
