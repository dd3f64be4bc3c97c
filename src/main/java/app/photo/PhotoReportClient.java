/*
 * Runs the photo report exchange with the server through one OkHttpClient whose cookie manager
 * accepts all cookies, so cookies set by one response go out with later requests. Each method
 * builds a form or GET request from baseUrl plus a path constant and enqueues it, so replies
 * arrive on OkHttp threads. Every outcome reaches the fragment only through mainHandler posts,
 * which run the fragment callbacks on the main thread. Replies are read as JSON with a status
 * field: authenticate expects authenticated, requestUuid ok, PhotoUploadCallback received and
 * confirmUpload done, and anything else goes to an error callback.
 */
package app.photo;

import android.os.Handler;

import app.progress.ProgressRequestBody;
import app.support.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced.photo_report.PhotoReportFragment;

public class PhotoReportClient {

    /**
     * Receives every result and error; its context also supplies the main looper in the
     * constructor.
     */
    private PhotoReportFragment fragment;
    private final Handler mainHandler;
    /**
     * Joined to the path constants by plain concatenation, so a base ending in a slash yields a
     * double slash; setBaseUrl affects only requests built afterwards.
     */
    private String baseUrl;

    /**
     * Despite the name, this is the media type of the uploaded image part, image/jpg.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("image/jpg");

    /**
     * Endpoint paths appended to baseUrl; the upload and done paths sit under the uuid path.
     */
    public static String AUTH_PATH = "/photos/mobile/auth/";
    public static String UUID_PATH = "/photos/mobile/uuid/";
    public static String UPLOAD_PATH = "/photos/mobile/uuid/upload/";
    public static String DONE_PATH = "/photos/mobile/uuid/done/";
    private OkHttpClient apiClient = null;

    /**
     * The cookie manager belongs to this client alone and is not installed as the default, so its
     * cookies are shared only among this client's calls.
     */
    public PhotoReportClient(PhotoReportFragment fragment, String baseUrl) {
        this.fragment = fragment;
        this.baseUrl = baseUrl;
        this.mainHandler = new Handler(fragment.requireContext().getMainLooper());
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        this.apiClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
    }


    /**
     * Posts username and password as multipart form fields to the auth path. On authenticated, an
     * optional data object is checked. A previous report that was checked but rejected becomes a
     * warning with reject_reason, which is handed to onUuidReady. An unchecked one stops here as a
     * start failure. An accepted one, or a missing data object, gives onUuidReady a null warning.
     */
    public void authenticate(String username, String password) {
        AppLog.logDebug("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.photo", "Аутентификация");
        String authUrl = this.baseUrl + AUTH_PATH;
        RequestBody authBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", username)
                .addFormDataPart("password", password)
                .build();
        Request authRequest = null;
        try {
            authRequest = new Request.Builder()
                    .url(authUrl)
                    .post(authBody)
                    .build();
        } catch (IllegalArgumentException e) {
            // Request.Builder.url throws IllegalArgumentException for a malformed address, so no
            // request is sent and the address is shown in the error.
            showAuthError(String.format("Не удалось авторизоваться на сервере. " +
                    "Неверный адрес %s", authUrl)
            );
            return;
        }
        this.apiClient.newCall(authRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showAuthError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status reports the HTTP reason phrase.
                if (!response.isSuccessful()) {
                    showAuthError( response.message());
                    return;
                }
                else {
                    String status = null;
                    JSONObject respBody = null;
                    try {
                        // An unreadable body, non-JSON text or a missing status key all throw and
                        // end as a start failure.
                        respBody = new JSONObject(response.body().string());
                        status = respBody.getString("status");
                    } catch (Exception e) {
                        showAuthError(e.getMessage());
                        return;
                    }
                    if(status != null) {
                        if (status.equals("authenticated")) {
                            String additionalWarnings = null;
                            try {
                                JSONObject data = respBody.getJSONObject("data");
                                if(data != null) {
                                    // getBoolean throws on a missing key, so if is_accepted is
                                    // absent the not-checked test below never runs and
                                    // authentication succeeds without a warning.
                                    Boolean isChecked = data.getBoolean("is_checked");
                                    Boolean isAccepted = data.getBoolean("is_accepted");
                                    if(isChecked && !isAccepted) {
                                        additionalWarnings = "Ваш предыдущий фотоотчет отклонен:\n" +
                                                data.getString("reject_reason");
                                    }
                                    // An unchecked previous report blocks the start; onUuidReady
                                    // is not called.
                                    if(!isChecked) {
                                        additionalWarnings = "Ваш предыдущий фотоотчет еще не проверен";
                                        showAuthError("Ваш предыдущий фотоотчет еще не проверен");
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                // Do nothing
                            }
                            // Copied to a local that is never reassigned so the Runnable can
                            // capture it.
                            String warnings = additionalWarnings;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.onUuidReady(warnings);
                                }
                            });

                        } else if (status.equals("unauthenticated")) {
                            showAuthError("Не удалось авторизоваться на " +
                                    "сервере по одной из причин:\nНеверный логин или пароль\nПользователь неактивен");
                        } else {
                            showAuthError("Не удалось авторизоваться на сервере по неизвестной причине");
                        }
                    }
                    else {
                        showAuthError("Неожиданный ответ сервера");
                    }
                }

            }
        });
    }

    /**
     * Posts the uuid to the done path; status done calls onReportSent with that uuid, and any
     * other outcome calls onCloseReportError. Unlike authenticate, a malformed address here throws
     * IllegalArgumentException to the caller.
     */
    public void confirmUpload(String uuid) {
        String doneUrl = baseUrl + DONE_PATH;
        RequestBody doneBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .build();
        Request doneRequest = new Request.Builder()
                .url(doneUrl)
                .post(doneBody)
                .build();
        this.apiClient.newCall(doneRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure is posted and showConfirmError posts again, so the fragment still
                // hears of it on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showConfirmError(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    showConfirmError(response.message());
                    return;
                }
                else {
                    String status = null;
                    try {
                        JSONObject respBody = new JSONObject(response.body().string());
                        status =  respBody.getString("status");
                    } catch (Exception e) {
                        showConfirmError(e.getMessage());
                        return;
                    }
                    if (status == null) {
                        showConfirmError("Неожиданный ответ сервера");
                        return;
                    } else {
                        if (status.equals("done")) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.onReportSent(uuid);
                                }
                            });
                        } else {
                            showConfirmError("Неожиданный ответ сервера");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                    }
                }
            }
        });
    }

    /**
     * Sends a GET, the builder's default method, to the uuid path. Status ok with a uuid calls
     * beginReport; any other status text, HTTP reason or exception message goes to
     * onUuidFetchError with a fixed prefix.
     */
    public void requestUuid() {
        AppLog.logDebug("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.photo", "Получение uuid");
        String getUUIDurl = baseUrl + UUID_PATH;
        Request uuidRequest = new Request.Builder()
                .url(getUUIDurl)
                .build();
        this.apiClient.newCall(uuidRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showUnexpectedResponse(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    showUnexpectedResponse(response.message());
                    return;
                }
                else {
                   String status = null;
                    JSONObject respBody = null;
                    try {
                        respBody = new JSONObject(response.body().string());
                        status = respBody.getString("status");
                    } catch (Exception e) {
                        showUnexpectedResponse(e.getMessage());
                        return;
                    }
                    if(status == null) {
                        showUnexpectedResponse("Неожиданный ответ сервера");
                        return;
                    }
                    else if(status.equals("ok")) {
                        try {
                         // A missing uuid key throws JSONException, handled by the catch below.
                         String uuid  = respBody.getString("uuid");
                            if(uuid == null) {
                                showUnexpectedResponse("Неожиданный ответ сервера");
                                return;
                            }
                            else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.beginReport(uuid);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            showUnexpectedResponse(e.getMessage());
                            return;
                        }
                    }
                    else {
                        // The unknown status itself becomes the error detail.
                        showUnexpectedResponse(status);
                    }
                }
            }
        });
    }

    /**
     * Sends one photo for a step as the multipart fields uuid, index and file; the file part is
     * named after the index, so index 3 uploads as 3.jpg. The file is read while the body is
     * written, so it has to stay on disk until the upload ends. The reply is handled by a
     * PhotoUploadCallback holding this index and uuid.
     */
    public void uploadPhoto(String uuid, File imageData, int index) {
        AppLog.logDebug("su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.photo", "Загрузка фото на сервер для шага " + index);
        String uploadUrl = baseUrl + UPLOAD_PATH;
        RequestBody fileBody = RequestBody.create(JSON_MEDIA_TYPE, imageData);

        // Each progress report is posted to the main thread as updateUploadProgress for this
        // index.
        fileBody = new ProgressRequestBody(fileBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(int percent) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateUploadProgress(index, percent);
                    }
                });
            }
        });


        RequestBody prepareBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("index", String.valueOf(index))
                .addFormDataPart("file", String.valueOf(index) + ".jpg", fileBody)
                .build();
        Request prepareRequest = new Request.Builder()
                .url(uploadUrl)
                .post(prepareBody)
                .build();
        this.apiClient.newCall(prepareRequest).enqueue(
                new PhotoUploadCallback(this, index, uuid));
    }

    /**
     * Every authentication problem goes to onReportStartFailed on the main thread.
     */
    private void showAuthError(String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onReportStartFailed(text);
            }
        });
    }

    /**
     * Reports a failure to close the report through onCloseReportError.
     */
    private void showConfirmError(String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onCloseReportError(text);
            }
        });
    }

    /**
     * Package-private so PhotoUploadCallback can report failures for its index.
     */
    void showUploadError(int index, String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onImageUploadError(index, text);
            }
        });
    }

    /**
     * Prefixes the detail with a fixed unexpected-response text before calling onUuidFetchError.
     */
    private void showUnexpectedResponse(String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onUuidFetchError("Неожиданный ответ сервера: " + text);
            }
        });
    }
    /**
     * Lets PhotoReceivedNotifier reach the fragment's onImageUploaded.
     */
    public PhotoReportFragment getFragment() {
        return fragment;
    }

    /**
     * Lets PhotoUploadCallback post its success notice to the main thread.
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
