// Stands in for com.github.lzyzsd:jsbridge CallBackFunction (not served here): receives the answer of the
// other side of the bridge.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
