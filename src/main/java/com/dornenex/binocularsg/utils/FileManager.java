/*
 * A lazily created singleton holding an in-memory list of absolute paths for the media in
 * Pictures/<folder_name>. initPhotosPaths rebuilds the list from disk. addPhoto and addVideo
 * insert at the front without rescanning, and deleteFile removes both the file and its entry and
 * sets fileDeleted. Positions are indexes into this list, so they shift after any insert or
 * delete. getPath returns null for a position out of range, and the URI methods pass that null on.
 */
package com.dornenex.binocularsg.utils;

import android.net.Uri;
import android.os.Environment;

import com.dornenex.binocularsg.NVApplication;
import com.dornenex.binocularsg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's photos and videos: the jpg, png and mp4 files in Pictures/<folder_name>, newest first.
 */
public class FileManager {

    private static FileManager instance;

    /**
     * Set when the files change outside the gallery, so that it rebuilds its grid.
     */
    public boolean fileDeleted;
    private final List<String> paths = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public void initPhotosPaths() {
        paths.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        File[] files = folder.listFiles();
        // listFiles returns null when the folder doesn't exist or can't be read; the list then
        // stays empty.
        if (files == null) {
            return;
        }
        // Newest first; files of the same time by name, which is the capture time.
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        // Names are lower-cased first, so a file ending in .JPG is kept too; any other file in the
        // folder is skipped.
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public int getFilesCount() {
        return paths.size();
    }

    public String getPath(int position) {
        return position >= 0 && position < paths.size() ? paths.get(position) : null;
    }

    public String getUriForPosition(int position) {
        String path = getPath(position);
        return path == null ? null : Uri.fromFile(new File(path)).toString();
    }

    public String getNewPhotoUri() {
        // The newest item only while the list is newest-first; null when the list is empty.
        return getUriForPosition(0);
    }

    public void addPhoto(File file) {
        paths.add(0, file.getAbsolutePath());
    }

    public void addVideo(File file) {
        paths.add(0, file.getAbsolutePath());
    }

    public void deleteFile(int position) {
        String path = getPath(position);
        if (path == null) {
            return;
        }
        // The entry is removed and the flag set whatever delete returns.
        new File(path).delete();
        paths.remove(position);
        fileDeleted = true;
    }
}
