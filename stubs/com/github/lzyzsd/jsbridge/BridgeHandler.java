// Stands in for com.github.lzyzsd:jsbridge BridgeHandler (not served here): a handler that Java registers
// on a BridgeWebView and that the page's JavaScript calls by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
