/*
 * Deletes a file directly and, when that fails, through a document tree whose Uri is kept in the
 * default shared preferences. When no tree is stored, delete() asks the user for one by starting
 * ACTION_OPEN_DOCUMENT_TREE with request 818. The activity must pass that result to SaveResult
 * before a later delete() can use the tree.
 */
package com.aby.fileaccesstone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Deletes files, through a storage tree grant where a file can't be deleted directly (removable
 * storage). The grant is asked for once, with request code 818, and kept.
 */
public class FilePermissonUtil {
    public static final int REQUEST_TREE = 818;
    private static final String KEY_TREE = "sd_tree_uri";

    private final Activity activity;
    /**
     * Set on the first missing-tree request, so one instance opens the picker at most once; a new
     * instance may ask again.
     */
    private boolean asked;

    public FilePermissonUtil(Activity activity) {
        this.activity = activity;
    }

    /** Keeps the tree that the user granted (the result of request 818). */
    public void SaveResult(Intent intent) {
        // Overwrites any tree stored before.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(KEY_TREE, intent.getData().toString()).apply();
    }

    /** Deletes the file; returns false when it is still there. */
    public boolean delete(File file) {
        // A file that is already missing counts as deleted.
        if (!file.exists() || file.delete()) {
            return true;
        }
        String tree = PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY_TREE, null);
        if (tree == null) {
            if (!asked) {
                asked = true;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
            }
            // False while the picker is open: the caller must try again after SaveResult has
            // stored the tree.
            return false;
        }
        DocumentFile doc = find(DocumentFile.fromTreeUri(activity, Uri.parse(tree)), file);
        // A null document, meaning the path wasn't found below the tree, leaves the file and
        // returns false.
        return doc != null && doc.delete();
    }

    /** The document for the file, found by its path below the storage root of the tree. */
    private static DocumentFile find(DocumentFile root, File file) {
        // /storage/card/Music/a.mp3 splits into "", storage, card, Music and a.mp3, so the walk
        // starts at index 3 with Music. A name that isn't found gives null, which ends the walk.
        String[] parts = file.getAbsolutePath().split("/");
        DocumentFile doc = root;
        // The tree is a volume root: skip /storage/<volume> and walk the rest of the path.
        for (int i = 3; i < parts.length && doc != null; i++) {
            doc = doc.findFile(parts[i]);
        }
        return doc;
    }
}
