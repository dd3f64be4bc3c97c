// Stands in for com.github.lzyzsd:jsbridge DefaultHandler (not served here): answers messages the page sends
// without a handler name (or to a name nobody registered), as the library's one does.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("DefaultHandler response data");
        }
    }
}
