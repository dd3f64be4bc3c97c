// Stands in for com.github.lzyzsd:jsbridge BridgeWebView (not served here): a WebView with a registry of
// Java handlers that the page calls, and a way to call the page's handlers.
// The page side is the library's `window.WebViewJavascriptBridge` (registerHandler, callHandler, init,
// send; event "WebViewJavascriptBridgeReady"), injected when a page has loaded. Java -> page goes through
// evaluateJavascript, page -> Java through a JavascriptInterface. Messages sent before the page has loaded
// wait and are delivered once it has.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=1,defaultHandler=null;"
            + "function post(m){window." + NATIVE_NAME + ".send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(h){defaultHandler=h;},"
            + "registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){var m={handlerName:n,data:d};"
            + "if(cb){m.callbackId='cb_'+(uid++)+'_'+Date.now();callbacks[m.callbackId]=cb;}post(m);},"
            + "send:function(d,cb){this.callHandler(null,d,cb);},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var c=callbacks[m.responseId];delete callbacks[m.responseId];if(c)c(m.responseData);return;}"
            + "var r=m.callbackId?function(d){post({responseId:m.callbackId,responseData:d});}:function(){};"
            + "var h=(m.handlerName&&handlers[m.handlerName])||defaultHandler;if(h)h(m.data,r);}"
            + "};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);"
            + "})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final List<JSONObject> startupMessages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    private boolean pageLoaded = false;
    private long uniqueId = 0;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clearing this flag on every new page makes later messages wait for that page to
                // finish loading; the library's startup queue holds messages only until the first
                // page has finished, and after that it dispatches them at once.
                pageLoaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(BRIDGE_JS, null);
                pageLoaded = true;
                for (JSONObject message : startupMessages) {
                    dispatchMessage(message);
                }
                startupMessages.clear();
            }
        });
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /** Calls the handler the page registered under handlerName; callBack gets its answer. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        final JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                queueMessage(message);
            }
        });
    }

    private void queueMessage(JSONObject message) {
        if (pageLoaded) {
            dispatchMessage(message);
        } else {
            startupMessages.add(message);
        }
    }

    private void dispatchMessage(JSONObject message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    /** A message from the page: an answer to one of our calls, or a call of one of our handlers. */
    void handleMessageFromPage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String responseId = message.optString("responseId", null);
            if (responseId != null) {
                CallBackFunction callBack = responseCallbacks.remove(responseId);
                if (callBack != null) {
                    callBack.onCallBack(message.isNull("responseData") ? null : message.optString("responseData"));
                }
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            CallBackFunction responder = new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId == null) {
                        return;
                    }
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    queueMessage(response);
                }
            };
            String handlerName = message.isNull("handlerName") ? null : message.optString("handlerName");
            BridgeHandler handler = handlerName != null ? messageHandlers.get(handlerName) : null;
            if (handler == null) {
                handler = defaultHandler;
            }
            if (handler != null) {
                handler.handler(message.isNull("data") ? null : message.optString("data"), responder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private class NativeSide {
        @JavascriptInterface
        public void send(final String json) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    handleMessageFromPage(json);
                }
            });
        }
    }
}
