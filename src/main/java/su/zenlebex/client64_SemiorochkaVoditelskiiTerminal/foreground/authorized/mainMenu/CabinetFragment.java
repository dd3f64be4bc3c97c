/*
 * Shows a server web page in a WebView, signed in with the stored login and password. onCreateView
 * inflates the layout, configures the WebView and calls loadCabinet, and onServiceConnected calls
 * loadCabinet again once the service is available. loadCabinet takes the credentials from the
 * service, or from preferences if the remote call fails. The "cabinet_enabled" preference then
 * picks between posting to the /cabinet/ page with a language parameter and posting a login form
 * to /mobile/. Both posts send URL-encoded form data and are skipped while rootView is still null.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.support.AppLog;
import app.support.DialogWebChromeClient;
import app.support.LocaleManager;
import app.support.PasswordCipher;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class CabinetFragment extends BaseFragment {
    View rootView;

    private void loadCabinetPage(String login, String password) {
        // rootView is null until onCreateView runs, so a load triggered earlier by
        // onServiceConnected is skipped here.
        if (rootView == null) {
            return;
        }
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        String serverAddress = getWebAddress();
        String language = preferences.getString("locale", LocaleManager.getDefaultLanguage(requireContext()));
        try {
            String url = String.format("%s/cabinet/?lang=%s", serverAddress, language);
            // Encoding keeps characters like & or = inside a value from splitting the form body,
            // so a password "a&b" is sent as "a%26b".
            String params = String.format("username=%s&password=%s", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
            AppLog.logDebug("CabinetFragment", serverAddress + "/cabinet/");
            // URLEncoder output is ASCII, so the default charset used by getBytes does not change
            // the encoded body.
            webView.postUrl(url, params.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void postLoginForm(String login, String password) {
        if (rootView == null) {
            return;
        }
        String serverAddress = getWebAddress();
        // Unlike the cabinet path, a blank server address stops here with a toast instead of
        // posting to a relative URL.
        if (StringUtils.isBlank(serverAddress)) {
            Toast.makeText(requireContext(), R.string.setup_server_first, Toast.LENGTH_SHORT).show();
            return;
        }
        WebView webView = rootView.findViewById(R.id.webView);
        String url = serverAddress + "/mobile/";
        try {
            String params = String.format("username=%s&password=%s&this_is_the_login_form=1", URLEncoder.encode(login, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
            AppLog.logDebug("CabinetFragment", url);
            webView.postUrl(url, params.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Relies on rootView already being inflated, which holds because onCreateView calls this
        // right after inflating.
        WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new DialogWebChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    protected void loadCabinet() {
        // Before the service connects there is nothing to load; onServiceConnected repeats this
        // call later.
        if (service == null) {
            return;
        }
        String login, password;
        try {
            List<String> credentials = service.getCredentials();
            login = credentials.get(0);
            // Index 0 holds the login and index 1 the stored password form, which PasswordCipher
            // turns into the password.
            password = PasswordCipher.resolvePassword(preferences, credentials.get(1));
        } catch (RemoteException e) {
            e.printStackTrace();
            // If the remote call fails, the values saved in preferences are used instead.
            login = preferences.getString("login", "");
            password = PasswordCipher.getPassword(preferences);
        }
        String cabinetEnabled = preferences.getString("cabinet_enabled", "0");
        // Only the exact value "1" opens the cabinet page; a missing preference defaults to "0"
        // and falls through to the login form.
        if (Objects.equals(cabinetEnabled, "1")) {
            loadCabinetPage(login, password);
        } else {
            postLoginForm(login, password);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cabinet, container, false);
        setupWebView();
        loadCabinet();
        return rootView;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadCabinet();
    }
}
