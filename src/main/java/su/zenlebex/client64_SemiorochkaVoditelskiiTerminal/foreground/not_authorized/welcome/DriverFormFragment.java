/*
 * Shows a web-hosted driver registration form in a WebView, keyed to this device and optionally to
 * a push registration token. When the view is created, the fragment resolves a device identifier.
 * It tries a saved value first, then the advertising ID, then ANDROID_ID on Android 10 and later,
 * then the telephony device ID. Each source that yields an ID passes it to applyDeviceId, which
 * posts loadDriverForm to the view. A file input on the page is answered by launching the camera
 * into a FileProvider file and returning that file's URI through the pending WebView callback. A
 * JavaScript bridge lets the page hand a settings string to the preferences screen.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.welcome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import androidx.activity.result.contract.ActivityResultContracts;

import advertising.AdvertisingIdHelper;
import advertising.AdvertisingIdInfo;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import app.support.StringUtils;
import app.support.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;

import app.support.BackPressHandler;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class DriverFormFragment extends BaseFragment implements BackPressHandler {
    View rootView;

    /**
     * Holds the URI of the photo being captured, in the array form the WebView file chooser
     * callback expects. It is replaced by a fresh one-slot array after each delivery and after a
     * failed camera launch.
     */
    public Uri[] fileUris = new Uri[1];
    /**
     * Pending callback from the page's file input. It is answered with a URI array or null and
     * then cleared, so a later request starts without a leftover.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private String deviceId;
    private ActivityResultLauncher<Intent> cameraLauncher; // запуск камеры (фото)
    private ActivityResultLauncher<String> permissionLauncher; // запрос разрешений
    /**
     * Push registration token taken from the fragment arguments. When it is non-null, it is
     * appended to the form URL as a query parameter.
     */
    private String registrationId = null;
    /**
     * Base URL of the loaded form, read by the JavaScript bridge to check which page is calling
     * it.
     */
    private String formBaseUrl = null;

    /**
     * Decides whether url lies inside formUrl: the schemes and hosts must match ignoring case, the
     * ports must be equal (both -1 when absent), and the path must start with the base path. For a
     * base with scheme https, host h and path /form, a target with host H and path /form/step2
     * passes, while one with scheme http or an explicit port fails. Null on either side gives
     * false.
     */
    private static boolean isFormUrl(String url, String formUrl) {
        if (url == null || formUrl == null)
            return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(formUrl);
        if (base.getScheme() == null || !base.getScheme().equalsIgnoreCase(target.getScheme()))
            return false;
        if (base.getHost() == null || !base.getHost().equalsIgnoreCase(target.getHost()))
            return false;
        if (base.getPort() != target.getPort())
            return false;
        // A missing path counts as empty, so a base without a path accepts any path on the same
        // scheme, host and port.
        String basePath = base.getPath() == null ? "" : base.getPath();
        String path = target.getPath() == null ? "" : target.getPath();
        return path.startsWith(basePath);
    }


    /**
     * Fallback used when no advertising ID is available or its lookup failed. On Android 10 and
     * later, ANDROID_ID is used and the method returns. Otherwise, or if that read throws, the
     * phone-state permission is requested and the telephony device ID is read straight away, with
     * any exception only logged. The permission answer arrives later in onPermissionResult, which
     * retries the read if the ID is still empty.
     */
    @SuppressLint("HardwareIds")
    private void fetchDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                applyDeviceId(Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                return;
            } catch (Exception e) {
                AppLog.logThrowable("DriverFormFragment", e);
            }
        }

        permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);

        try {
            applyDeviceId(((TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Exception e) {
            AppLog.logThrowable("DriverFormFragment", e);
        } 
    }

    private void resolveDeviceId() {
        // If device ID is already known, immediately proceeding to loading the driver form
        if (!StringUtils.isEmpty(deviceId)) {
            applyDeviceId(deviceId);
            return;
        }

        // The advertising ID is fetched asynchronously, and both callbacks run on a new
        // single-thread executor. That is why applyDeviceId posts the form load to the view
        // instead of touching the WebView directly.
        if (AdvertisingIdHelper.isAvailable(requireContext())) {
            Futures.addCallback(AdvertisingIdHelper.getInfo(requireContext()), new FutureCallback<AdvertisingIdInfo>(){
                @Override
                public void onFailure(Throwable t) {
                    AppLog.logError("DriverFormFragment", "Failed to connect to Advertising ID provider.");
                    DriverFormFragment.this.fetchDeviceId();
                }
        
                @Override
                public void onSuccess(AdvertisingIdInfo result) {
                    DriverFormFragment.this.applyDeviceId(result.getId());
                }
            }, Executors.newSingleThreadExecutor());

        } else {
            fetchDeviceId();
        }
    }

    /**
     * Single handler for every permission launched through permissionLauncher, both phone state
     * and camera. A denial of either shows a toast and leaves this screen. A grant retries the
     * telephony device ID only while no ID is known, so a camera grant after the form has loaded
     * changes nothing.
     */
    @SuppressLint("HardwareIds")
    private void onPermissionResult(Boolean result) {
        if (!result) {
            Toast.makeText(requireContext(), requireContext().getString(R.string.insufficient_permissions),
                    Toast.LENGTH_LONG).show();

            navController.navigateUp();
        } else if (StringUtils.isEmpty(deviceId)) {
            try {
                applyDeviceId(((TelephonyManager) requireContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
            } catch (Exception e) {
                AppLog.logThrowable("DriverFormFragment", e);
            }
        }
    }

    /**
     * The ID is stored even when there is no view yet, so onSaveInstanceState can keep it. With
     * rootView null the load is skipped; it happens later when onCreateView calls resolveDeviceId,
     * which takes the early return back into this method.
     */
    private void applyDeviceId(String deviceId) {
        this.deviceId = deviceId;

        if (rootView == null)
            return;

        // Load WebView with device-specific parameters
        rootView.post(new Runnable() {
            public void run() {
                loadDriverForm();
            }
        });
    }

    /**
     * Builds the form URL and configures the WebView. An empty device ID or an unset driver form
     * URL stops with a toast before anything is loaded. The camera permission is requested on
     * every call, so its answer also goes through onPermissionResult.
     */
    @SuppressLint({"HardwareIds", "SetJavaScriptEnabled"})
    public void loadDriverForm() {
        if (StringUtils.isEmpty(deviceId)) {
            Toast.makeText(requireContext(), getString(R.string.insufficient_permissions), Toast.LENGTH_SHORT).show();
            return;
        }

        requestCameraPermission(requireContext());
        AppLog.logDebug("DriverFormFragment", "open new driver form");

 
        // The URL comes from an optional string resource looked up by name. A missing resource
        // gives an empty string, and the literal value None is treated as unset; both end in the
        // setup toast.
        int ressourceId = getResources().getIdentifier("branding_new_driver_url", "string", requireContext().getPackageName());
        String driverFormUrl = ressourceId != 0 ?  getString(ressourceId) : "";
        if (driverFormUrl.equals("None")) driverFormUrl = null;
        if (StringUtils.isEmpty(driverFormUrl)) {
            Toast.makeText(requireContext(), getString(R.string.setup_server_first), Toast.LENGTH_SHORT).show();
            return;
        }
        // With base B, token "a b" and device ID 42, the result is B?registrationId=a+b#42.
        // Without a token the query is left out, and the ID travels only in the URL fragment.
        String url = driverFormUrl;
        if (registrationId != null)
            url += "?registrationId=" + URLEncoder.encode(registrationId);
        url += "#" + deviceId;

        WebView wv = rootView.findViewById(R.id.browser_driver_form);
        // Transparent background, JavaScript and DOM storage on, and no cache, so each load
        // fetches the form from the network.
        wv.setBackgroundColor(0x00000000);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setSupportMultipleWindows(true);
        // Set before the bridge is attached, so applySettings always has a base to compare the
        // current page against.
        formBaseUrl = driverFormUrl;
        // Page scripts reach the bridge as the global object Android.
        wv.addJavascriptInterface(new JsBridge(wv), "Android");

        // Links outside the form's base URL are opened in an external app
        final String formUrl = driverFormUrl;
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null)
                    return false;

                // Other URLs go to whichever app handles ACTION_VIEW, and returning true keeps the
                // WebView from loading them. If no app is found, the error is logged and the link
                // is still consumed.
                if (!isFormUrl(url, formUrl)) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        AppLog.logThrowable("DriverFormFragment", e);
                    }
                    return true; 
                } else {
                    view.loadUrl(url); 
                    return false; 
                }
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A new chooser request first answers any unanswered earlier one with null, so
                // that request is not left pending.
                if (DriverFormFragment.this.filePathCallback != null) {
                    DriverFormFragment.this.filePathCallback.onReceiveValue(null);
                    DriverFormFragment.this.filePathCallback = null;
                }
                DriverFormFragment.this.filePathCallback = filePathCallback;

                // Photos go to a driver_foto folder in the app's external pictures directory.
                // createTempFile gives each capture a unique name starting with foto-webview- and
                // ending in .jpg.
                File driver_fotos = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "driver_foto");
                if (!driver_fotos.exists()) {
                    driver_fotos.mkdir();
                }

                File file = null;
                try {
                    file = File.createTempFile("foto-webview-", ".jpg", driver_fotos);
                } catch (IOException ex) {
                    // Returning false tells the WebView the chooser was not handled.
                    return false;
                }
                
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri fileUri = FileProvider.getUriForFile(requireContext(),
                        "su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.fileProvider", file);

                fileUris[0] = fileUri;
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // EXTRA_OUTPUT makes the camera app save the full image into this file instead of
                // returning only a thumbnail.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                captureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50485760L);
                try {
                    DriverFormFragment.this.cameraLauncher.launch(captureIntent);
                } catch (ActivityNotFoundException e) {
                    // With no camera app available, the pending state is dropped and false is
                    // returned.
                    DriverFormFragment.this.filePathCallback = null;
                    DriverFormFragment.this.fileUris = new Uri[1];

                    Toast.makeText(requireContext(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                // True means the answer will come later through the cameraLauncher callback
                // registered in onCreate.
                return true;
            }
        });
        wv.loadUrl(url);
        wv.reload();
    }

    /**
     * Обработка кнопки НАЗАД
     */
    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView's history. Returning false lets the host handle the press
        // once there is nothing left to go back to.
        WebView wv = rootView.findViewById(R.id.browser_driver_form);
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws when the fragment is opened without arguments, so callers must
        // pass a bundle even when it holds no token.
        registrationId = requireArguments().getString("registrationId");
        // Launchers are registered here because registration has to happen before the fragment is
        // started.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancel answers the page with null. Any other result code delivers
                    // fileUris, whose only slot holds the photo URI set in onShowFileChooser.
                    if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        if (filePathCallback != null)
                            filePathCallback.onReceiveValue(null);
                    } else {
                        if (filePathCallback == null) {
                            return;
                        }
                        filePathCallback.onReceiveValue(fileUris);
                    }
                    // Clearing both fields lets the next chooser request start fresh.
                    filePathCallback = null;
                    fileUris = new Uri[1];
                }
        }); 

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

        // Restore device ID
        if (savedInstanceState != null) {
            // The key uuid matches onSaveInstanceState, so a recreated fragment takes the early
            // return in resolveDeviceId instead of repeating the lookups.
            deviceId = savedInstanceState.getString("uuid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_form, container, false);
        // rootView is assigned before resolveDeviceId runs, so an ID found right away can post the
        // load to it.
        resolveDeviceId();
        return rootView;
    }


    /**
     * Methods marked JavascriptInterface are called by page scripts on a WebView background
     * thread, so each one posts its work to the WebView's thread.
     */
    public class JsBridge {
        WebView webView;
        JsBridge(WebView wv)
        {
            webView = wv;
        }

        @JavascriptInterface
        public void applySettings(String settings) {
            webView.post(new Runnable() {
                public void run() {
                    // Settings are accepted only while the WebView still shows a page under
                    // formBaseUrl. Otherwise they are logged and ignored.
                    if (!isFormUrl(webView.getUrl(), formBaseUrl)) {
                        AppLog.logError("DriverFormFragment", "Settings from a page outside the driver form are ignored.");
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("settings", settings);
                    // The settings string is passed unchanged under the key settings, the same key
                    // LoginFragment uses for the preferences screen.
                    navController.navigate(R.id.action_driverFormFragment_to_preferencesFragment, bundle);
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            webView.post(new Runnable() {
                public void run() {
                    webView.reload();
                }
            });
        }
    }

    public void requestCameraPermission(Context context) {
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under uuid and read back in onCreate.
        outState.putString("uuid", deviceId);
    }
}
