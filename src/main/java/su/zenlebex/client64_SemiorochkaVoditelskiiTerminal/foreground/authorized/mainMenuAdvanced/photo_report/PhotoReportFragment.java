/*
 * Runs a step-by-step photo report: it loads step captions from preferences, opens the camera once
 * per step so each shot is written to a file from PhotoFileManager, shows the shots in a grid,
 * then uploads them one by one and confirms the upload. The public callbacks (onUuidReady,
 * beginReport, onImageUploaded, onReportSent and the error handlers) are the entry points for
 * results of the PhotoReportClient requests; that client is given this fragment when it is built.
 * Shooting chains through requestCameraPermission, onCameraPermissionResult, the camera result and
 * onPhotoCaptured, which reopens the camera until every step has a photo. Uploading chains through
 * uploadImage and onImageUploaded in step order. currentStep, photoManager.files and the adapter
 * items share step indexes, and refreshUi derives the single button's action from the adapter
 * count.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced.photo_report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.photo.PhotoFileManager;
import app.photo.PhotoGridAdapter;
import app.photo.PhotoItem;
import app.photo.PhotoReportClient;
import app.support.AppLog;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

/**
 * The same shootingButton changes role over the flow (start, continue, send), and refreshUi
 * reassigns its listener each time.
 */
public class PhotoReportFragment extends BaseFragment {
    private static final String TAG = "PhotoReportFragment";

    /**
     * The adapter and client are created before super.onCreate. Both launchers are registered here
     * because AndroidX requires registration before the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        photoAdapter = new PhotoGridAdapter(requireContext());
        reportSender = new PhotoReportClient(PhotoReportFragment.this, null);
        super.onCreate(savedInstanceState);
        // A single Toast is reused for every message, so each new text replaces the one on screen
        // instead of queueing behind it.
        toast = Toast.makeText(requireContext(),"", Toast.LENGTH_LONG);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            AppLog.logDebug(TAG, "Camera intent OK for step " + currentStep);
                            onPhotoCaptured();
                        } else {
                            AppLog.logDebug(TAG, "Camera intent FAIL for step " + currentStep);
                            // Any result other than RESULT_OK drops the last entry of
                            // photoManager.files before the grid and button are refreshed.
                            photoManager.files.remove(photoManager.files.size() - 1);
                            refreshUi(false);
                        }
                    }
                });
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),isGranted -> onCameraPermissionResult(isGranted));

        // Stored photos are wiped only on a fresh creation. On a recreate the files are kept so
        // that restoreState can list them again.
        resetReport(savedInstanceState == null);

        restoreState(savedInstanceState);
    }

    View rootView;
    private GridView gridView;
    private Button shootingButton;
    private PhotoReportClient reportSender;
    private List<String> steps=new ArrayList<String>();
    private Toast toast;
    /**
     * Index of the step being shot or to be shot next. The camera callbacks read it instead of
     * taking a step argument.
     */
    private int currentStep=0;
    private PhotoFileManager photoManager;
    private PhotoGridAdapter photoAdapter;
    //================== uuid ==========================
    private String uuid=null;
    /**
     * Set by onUuidReady and cleared by onReportStartFailed. While it is false, refreshUi keeps
     * the button disabled.
     */
    private boolean uuidReady =false;
    /**
     * True while the camera activity is open. It is written to the saved state so a recreate knows
     * a shot was pending.
     */
    private boolean waitingPhoto = false;
    /**
     * When true, onUuidReady immediately starts a new report. It is read and cleared only there.
     */
    private boolean pendingSend = false;

    private ActivityResultLauncher<String> permissionLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;

    private void requestCameraPermission(int step) {
        // reset the VM policy (no file URI exposure checks)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The step is stored before launching because onCameraPermissionResult and onPhotoCaptured
        // take it from currentStep.
        currentStep = step;
        permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * A denied permission leaves the screen. A grant opens the camera for currentStep.
     */
    private void onCameraPermissionResult(Boolean result) {
        if (!result) {
            showToast(getString(R.string.insufficient_permissions));
            navController.popBackStack();
            return;
        }

        try {
            Intent photoReportIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT is a FileProvider content URI for the step's file, with authority
            // package name plus ".fileProvider". The camera app therefore writes straight into
            // that file. 1048576L is a 1 MiB size limit.
            photoReportIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileProvider",
                                            photoManager.getPhotoFile(currentStep)));
            photoReportIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1048576L);
            AppLog.logDebug(TAG, "Запуск камеры для шага " + currentStep);
            showStepMessage(currentStep);
            // The flag is set before launch so that state saved while the camera is in front
            // records the pending shot.
            waitingPhoto = true;
            cameraLauncher.launch(photoReportIntent);
        } catch (Exception e) {
            // If anything fails while building or launching the intent, the camera stays closed
            // and the insert_sd message is shown with the exception text.
            waitingPhoto = false;
            AppLog.logDebug(TAG, "Ошибка запуска камеры: " + e.getLocalizedMessage());
            showToast(getString(R.string.insert_sd) + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the step list from the photo_description preference, a JSON array of strings. For
     * example, ["Front","Cargo"] gives two steps. An empty preference, an empty array or any parse
     * error gives the three default captions instead. The step count sets how many shots and
     * uploads the report needs.
     */
    private void loadSteps() {
        steps.clear();
        String jsonString=preferences.getString("photo_description","");
        if(!jsonString.equals("")) {
            try {
                // Парсинг JSON в список строк
                AppLog.logDebug(TAG, "photo json " + jsonString);
                JSONArray jsonArray = new JSONArray(jsonString);

                if (jsonArray.length() == 0) {

                    // Если массив пуст, используем значения по умолчанию
                    setDefaultSteps();
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        steps.add(jsonArray.getString(i));  // Добавляем строку
                    }
                }

            } catch (Exception e) {
                AppLog.logError(TAG, "Ошибка при загрузке JSON для фотоотчета");
                setDefaultSteps();  // Если ошибка при парсинге, ставим значения по умолчанию
            }
        } else {
            // Если нет сохраненных данных, ставим значения по умолчанию
            setDefaultSteps();
        }
    }

    /**
     * Rewinds to step 0, reloads captions and makes a new PhotoFileManager. The null checks are
     * needed because onCreate calls this before onCreateView has made the button.
     */
    private void resetReport(boolean cleanPhotoStorage){
        currentStep=0;
        loadSteps();
        this.photoManager= new PhotoFileManager(cleanPhotoStorage,requireContext());

        if(photoAdapter !=null){
            photoAdapter.clear();
        }
        if(shootingButton!=null){
            shootingButton.setEnabled(false);
        }
    }
    private void setDefaultSteps(){
        steps.clear();
        steps.add(getString(R.string.default_photo_message_one));
        steps.add(getString(R.string.default_photo_message_two));
        steps.add(getString(R.string.default_photo_message_three));
    }
    /**
     * step must be below steps.size(), otherwise steps.get throws.
     */
    private void showStepMessage(int step){
        toast.setText(steps.get(step));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    private void showToast(String message){
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Starts the flow again from authentication on a cleared report.
     */
    protected OnClickListener requestUuidListener = new OnClickListener() {
        public void onClick(View v) {
            resetReport(true);
            submitReport();
        }
    };

    /**
     * Clears the report, then asks for a new uuid; beginReport receives it.
     */
    protected OnClickListener startShootingListener = new OnClickListener() {
        public void onClick(View v) {
            resetReport(true);
            startNewReport();
        }
    };

    protected OnClickListener continueShootingListener = new OnClickListener() {
        public void onClick(View v) {
            // Guards against opening the camera after the last step.
            if(currentStep < steps.size())
                requestCameraPermission(currentStep);
        }
    };

    protected OnClickListener uploadListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                // Uploading starts at item 0 only. onImageUploaded chains the remaining items. An
                // empty adapter ends in the catch below.
                shootingButton.setEnabled(false);
                uploadImage(
                        uuid, photoAdapter.getItemAt(0).file, 0
                );
            } catch (Exception e) {
                String errorStr = "Ошибка отправки изображений:\n" + e.getLocalizedMessage();
                AppLog.logDebug(TAG, errorStr);
                showToast(errorStr);
            }
        }
    };

    protected OnClickListener closeListener = new OnClickListener() {
        public void onClick(View v) {
            navController.popBackStack();
        }
    };


    /**
     * Authenticates with the stored login and password. The outcome arrives later through the
     * callbacks.
     */
    public void submitReport() {

        reportSender.authenticate(
                getLogin(),
                getPassword()
        );
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The base URL is set before authenticating so the first request already uses the
        // configured address.
        reportSender.setBaseUrl(getWebAddress());
        submitReport();
    }

    public void startNewReport() {
        // The button stays disabled and uuid stays null until the uuid request answers.
        shootingButton.setEnabled(false);
        uuid = null;
        reportSender.requestUuid();
    }

    /**
     * A failed start clears uuidReady and leaves the screen, so the user cannot shoot without a
     * session.
     */
    public void onReportStartFailed(String error) {
        uuidReady = false;
        String errorStr = "Попробуйте сделать фотоотчет позже.\n" + error;
        AppLog.logDebug(TAG, errorStr);
        showToast(errorStr);
        navController.popBackStack();
    }

    /**
     * Enables the UI and shows an optional server message. If a send was queued, it starts the new
     * report now.
     */
    public void onUuidReady(String result) {
        uuidReady =true;
        refreshUi(false);
        if(result!=null) {
            showToast(result);
        }
        if (pendingSend) {
            startNewReport();
            pendingSend = false;
        }
    }

    public void onCloseReportError(String errorStr) {
        errorStr = "Ошибка закрытия uuid:\n" + errorStr;
        AppLog.logDebug(TAG, errorStr);
        showToast(errorStr);
        shootingButton.setEnabled(true);
    }

    /**
     * Treats the shot as new when the adapter holds exactly step items, otherwise as a retake of
     * an existing cell. Example with 3 steps: the adapter has 1 item and step is 1, so it is
     * adding; currentStep becomes 2 and the camera reopens. A retake of step 0 with 2 items
     * replaces cell 0, currentStep becomes the count 2, and no camera opens.
     */
    public void onPhotoCaptured() {

        waitingPhoto = false;

        int step = currentStep;
        boolean isAdding = (photoAdapter.getItems().size() == step);
        File file;
        try {
            file = photoManager.getPhotoFile(step);
        } catch (Exception e) {
            AppLog.logDebug(TAG, "Ошибка получения изображения от камеры: " + e.getLocalizedMessage());
            showToast(getString(R.string.insert_sd) + e.getLocalizedMessage());
            return;
        }

        if (isAdding) {
            try {
                // refreshUi appends the new file from photoManager.files, so index step exists
                // before startLoading marks it.
                refreshUi(false);
                photoAdapter.startLoading(step);
            } catch (Exception e) {
                String str = "Ошибка добавления изображения в интерфейс:\n" + e.getLocalizedMessage();
                AppLog.logDebug(TAG, str);
                showToast(str);
                e.printStackTrace();
                return;
            }
        } else {
            photoAdapter.replaceItem(
                    new PhotoItem(file),
                    step
            );
            photoAdapter.startLoading(step);
        }

        // register the file as an image in the background, then refresh its item
        Handler handler = new Handler(requireContext().getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoManager.registerPhoto(requireContext().getContentResolver(),step);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Putting a fresh PhotoItem for the same file into the cell makes the grid
                        // show the registered photo.
                        photoAdapter.replaceItem(
                                new PhotoItem(file),
                                step
                        );
                    }
                });
            }
        }).start();

        // Go to next step
        currentStep = isAdding ? currentStep + 1 : photoAdapter.getCount();

        // Continue shooting if needed
        if (isAdding && currentStep < steps.size()) {
            requestCameraPermission(currentStep);
            return;
        }

        refreshUi(false);
    }



    /**
     * Stops the progress on the failed item and re-enables the button. Retrying through
     * uploadListener starts again from item 0.
     */
    public void onImageUploadError(int step, String error) {
        error = "Ошибка загрузки изображения на сервер для шага " + step + ": " + error;
        AppLog.logDebug(TAG, error);
        photoAdapter.stopLoading(step);
        showToast(error);
        shootingButton.setEnabled(true);
    }

    /**
     * The parameter currentStep hides the field. The result string is passed on as the uuid for
     * the next upload. With 3 steps, uploads run 0, 1, 2; after 2, nextStep is 3, which equals the
     * size, so the upload is confirmed.
     */
    public void onImageUploaded(String result, int currentStep) {
        photoAdapter.stopLoading(currentStep);

        // upload the next photo
        int nextStep = currentStep + 1;
        if (nextStep < steps.size()) {
            try {
                uploadImage(
                        result, photoAdapter.getItemAt(nextStep).file, nextStep
                );
                shootingButton.setEnabled(false);
            } catch (Exception e) {
                String errorStr = "Ошибка отправки изображения: " + e.getLocalizedMessage();
                AppLog.logDebug(TAG, errorStr);
                showToast(errorStr);
                shootingButton.setEnabled(true);
            }
        }
        // all photos uploaded, confirm the report
        else {
            reportSender.confirmUpload(result);
        }

    }

    /**
     * Reads the keys written by onSaveInstanceState. It must run after resetReport, because it
     * appends paths to the new photoManager's list.
     */
    public void restoreState(Bundle savedInstanceState) {
        AppLog.logDebug(TAG, "onRestoreInstanceState");

        // no saved state, nothing to restore
        if (savedInstanceState == null) {
            return;
        }
        else {
            uuid = savedInstanceState.getString("uuid");
            waitingPhoto = savedInstanceState.getBoolean("waitingPhoto");
            currentStep = savedInstanceState.getInt("currentStep");
            // The saved captions replace those that resetReport just loaded.
            steps = savedInstanceState.getStringArrayList("steps");
        }

        ArrayList<String> filePaths = savedInstanceState.getStringArrayList("files");
        if (filePaths != null) {
            for (String path : filePaths) {
                File file = new File(path);
                photoManager.files.add(file);
            }
            // true marks the restored items as already registered.
            refreshUi(true);
        }

    }

    public void onReportSent(String result) {
        try {
            // IllegalStateException from getString or popBackStack is ignored once the fragment is
            // detached.
            showToast(getString(R.string.photoreport_sent_to_review));
            navController.popBackStack();
        } catch (IllegalStateException e) {
            // fragment already detached
        }
    }

    /**
     * Re-enables the button so the user can request a uuid again.
     */
    public void onUuidFetchError(String errorStr) {
        errorStr = "Ошибка получения uuid:\n" + errorStr;
        AppLog.logDebug(TAG, errorStr);
        showToast(errorStr);
        shootingButton.setEnabled(true);
    }

    /**
     * Empties both the adapter and the file list so step indexes start at 0 again, then opens the
     * camera for the first step.
     */
    public void beginReport(String uuid) {
        this.uuid = uuid;
        photoAdapter.clear();
        photoManager.files.clear();
        refreshUi(false);
        requestCameraPermission(0);
    }

    /**
     * Keeps the adapter in step with photoManager.files by appending only. An empty adapter gets
     * every file, a shorter one gets the missing tail, and a longer one is left as it is. The
     * button action then follows the count: 0 starts, fewer than the steps continues, equal sends.
     * With 3 steps and 2 items, it continues. A count above the step count matches no branch and
     * keeps the previous listener.
     */
    public void refreshUi(boolean isAlreadyRegistered) {
        // refresh adapter if needed
        if (photoAdapter.getCount() != photoManager.files.size()) {
            // заполнить фотографии впервые
            if (photoAdapter.getCount() == 0) {
                AppLog.logDebug(TAG, "fill all photos to adapter");

                for (File file : photoManager.files) {
                    photoAdapter.addItem(new PhotoItem(file),  isAlreadyRegistered);
                }
            } else if (photoAdapter.getCount() < photoManager.files.size()) {
                AppLog.logDebug(TAG, "add photos to adapter");

                for (int i = photoAdapter.getCount(); i < photoManager.files.size(); i++) {
                    File file = photoManager.files.get(i);
                    photoAdapter.addItem(new PhotoItem(file), isAlreadyRegistered);
                }
            }
        }


        // Before onCreateView there is no button, so only the adapter is synced.
        if (shootingButton == null) return;

        if (!uuidReady) {
            shootingButton.setEnabled(false);
            return;
        }

        // выбрать обработчик
        if (photoAdapter.getCount() == 0) {
            shootingButton.setOnClickListener(startShootingListener);
            shootingButton.setText(R.string.start_capturing);
            AppLog.logDebug(TAG, "shootingBtnListener");
        }
        if ((photoAdapter.getCount() != 0) && (photoAdapter.getCount() < steps.size())) {
            shootingButton.setOnClickListener(continueShootingListener);
            shootingButton.setText(R.string.continue_photoreport);
            AppLog.logDebug(TAG, "continueShootingBtnListener");
        }
        if (photoAdapter.getCount() == steps.size()) {
            shootingButton.setOnClickListener(uploadListener);
            shootingButton.setText(R.string.send_photos);
            AppLog.logDebug(TAG, "uploadBtnListener");
        }
        shootingButton.setEnabled(true);
    }

    /**
     * id is the step index. Progress and result callbacks use it to find the grid cell.
     */
    public void uploadImage(String uuid, File file, int id) {
        photoAdapter.startLoading(id);
        reportSender.uploadPhoto(uuid, file, id);
    }



    public void updateUploadProgress(int id, int percents) {
        // For example, 42 shows as "42%".
        photoAdapter.setLoadingText(id, String.format("%d%%", percents));
    }

    /**
     * Tapping a cell reopens the camera for that step, which onPhotoCaptured treats as a retake.
     * The button starts disabled until refreshUi sees uuidReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate and get the layout
        rootView = inflater.inflate(R.layout.fragment_photo_report, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                    long arg3) {
                requestCameraPermission(position);
            }
        });

        shootingButton = (Button) rootView.findViewById(R.id.shootingButton);
        shootingButton.setOnClickListener(startShootingListener);
        shootingButton.setEnabled(false);

        refreshUi(false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("uuid",uuid);
        outState.putBoolean("waitingPhoto",waitingPhoto);
        // The cast holds because steps is always an ArrayList, either built in the field or read
        // from the bundle.
        outState.putStringArrayList("steps",(ArrayList<String>)steps);
        outState.putInt("currentStep",currentStep);
        // Files are saved as absolute paths, and restoreState turns them back into File objects.
        ArrayList<String> filePaths = new ArrayList<>();
        for(File file : photoManager.files){
            filePaths.add(file.getAbsolutePath());
        }
        outState.putStringArrayList("files",filePaths);

        super.onSaveInstanceState(outState);
    }
}
