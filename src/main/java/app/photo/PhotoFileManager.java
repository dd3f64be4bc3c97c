/*
 * Hands out one JPEG file path per photo-report step in an app-specific pictures folder,
 * remembering the paths by index, and can add a step's photo to the device gallery. The
 * constructor may empty the folder first. getPhotoFile must have given a step its file before
 * registerPhoto can publish it.
 */
package app.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import app.support.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Файлы снимков фотоотчёта: по одному файлу на шаг, в каталоге Pictures/photo_report приложения
 */
public class PhotoFileManager {
    private static final String TAG = "PhotoFileManager";

    public final List<File> files = new ArrayList<>();
    private final File directory;

    public PhotoFileManager(boolean cleanStorage, Context context) {
        directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report");
        if (cleanStorage) {
            // listFiles gives null when the folder does not exist yet, and then there is nothing
            // to delete.
            File[] old = directory.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
        }
    }

    // Файл снимка для шага; новый шаг добавляет файл в список
    public File getPhotoFile(int step) throws IOException {
        // Steps are expected in order from 0, because a new file is appended at index
        // files.size(), not at index step.
        if (step < files.size()) {
            return files.get(step);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory.getAbsolutePath());
        }
        // Only the path is made here, e.g. "photo_2_<current millis>.jpg"; the image itself is
        // written by whoever takes the photo.
        File file = new File(directory, "photo_" + step + "_" + System.currentTimeMillis() + ".jpg");
        files.add(file);
        return file;
    }

    // Регистрирует снимок шага в галерее устройства
    public void registerPhoto(ContentResolver resolver, int step) {
        // A step that has no file yet is ignored.
        if (step >= files.size()) {
            return;
        }
        File file = files.get(step);
        try {
            // Copies the image into the media store; a missing file is logged and skipped.
            MediaStore.Images.Media.insertImage(resolver, file.getAbsolutePath(), file.getName(), null);
        } catch (FileNotFoundException e) {
            AppLog.logError(TAG, "Photo file not found: " + file.getAbsolutePath());
        }
    }
}
