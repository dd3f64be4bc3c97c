/*
 * Shows the payment web page in a WebView and opens it by POSTing login, password and language to
 * the "/mobile/pay/" path under getWebAddress(). Credentials come from the bound service, or from
 * stored preferences if the service call throws RemoteException. The view and the service
 * connection can arrive in either order, so loadPayment is called from both onCreateView and
 * onServiceConnected. Whichever call comes first returns early, either at the service check or at
 * postPaymentForm's rootView check. autoLoad limits the POST to a fresh creation; a recreated
 * fragment restores the WebView from the saved bundle instead.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.AppLog;
import app.support.DialogWebChromeClient;
import app.support.LocaleManager;
import app.support.PasswordCipher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class PaymentFragment extends BaseFragment {

    WebView webView;
    View rootView;
    /**
     * Set in onCreate: false after recreation, when the page comes back through
     * webView.restoreState instead of a new POST.
     */
    boolean autoLoad = false;

    private void postPaymentForm(String username, String password) {
        // This is reached when the service connects before onCreateView; the loadPayment call in
        // onCreateView then posts the form.
        if (rootView == null) {
            return;
        }

        WebView webView = rootView.findViewById(R.id.webView);

        webView.setBackgroundColor(getResources().getColor(R.color.mainBackground));

        String address = getWebAddress();
        String lang = preferences.getString("locale", LocaleManager.getDefaultLanguage(requireContext()));

        String url = address + "/mobile/pay/";

        try {
            // Username and password are URL-encoded so that their characters cannot split the form
            // fields, for example "a&b" becomes "a%26b"; lang is inserted unchanged.
            String postData = String.format("username=%s&password=%s&lang=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"), lang);
            AppLog.logDebug("PaymentFragment", url);
            // WebView.postUrl sends the bytes as the body of a POST and expects them in
            // application/x-www-form-urlencoded form, which the format above produces.
            webView.postUrl(url, postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(Bundle savedInstanceState) {

        webView = rootView.findViewById(R.id.webView);

        webView.setWebChromeClient(new DialogWebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Link clicks load inside this same WebView instead of leaving the app.
                webView.loadUrl(url);
                return false;
            }


        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they have expired, and it goes
        // to the network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // After recreation, this restores the page history that onSaveInstanceState stored.
        webView.restoreState(savedInstanceState);

    }

    // Эта функция будет вызвана внутри onCreateView или onServiceConnected, в зависимости от последовательности
    protected void loadPayment() {

        // Если формка будет загружена не автоматически, то логин/пароль вообще не нужны

        if (!autoLoad || service == null) {
            // Nothing is posted for a recreated fragment or while the service is not yet bound;
            // onServiceConnected calls this method again.
            return;
        }

        String username;
        String password;
        try {
            // The service returns the login at index 0 and a stored password form at index 1,
            // which resolvePassword turns into the password with the help of preferences.
            List<String> credentials = service.getCredentials();
            username = credentials.get(0);
            password = PasswordCipher.resolvePassword(preferences, credentials.get(1));

        } catch (RemoteException e) {
            // Fallback: the "login" preference ("" if absent) and the password that
            // PasswordCipher.getPassword reads from preferences.
            e.printStackTrace();
            username = preferences.getString("login", "");
            password = PasswordCipher.getPassword(preferences);
        }

        postPaymentForm(username, password);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.autoLoad = savedInstanceState == null;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        setUpWebView(savedInstanceState);
        loadPayment();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (webView != null) {
            // Writes the WebView state into the bundle that the next onCreateView passes to
            // restoreState.
            webView.saveState(outState);
        }

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Если сервис подключился позже, чем inflate view
        loadPayment();

    }
}
