/*
 * Maps a file path onto an asset name and opens that asset.
 */
package com.zenlator.kitabi.Utility;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a path that is not on disk from the app's assets; a path under the files folder is read
 * relative to it, e.g. files/books/x/x.html opens the asset books/x/x.html.
 */
public class KSD {
    public InputStream open(Context context, String path) throws IOException {
        String files = context.getFilesDir().getAbsolutePath() + "/";
        return context.getAssets().open(path.startsWith(files) ? path.substring(files.length()) : path.replaceFirst("^/+", ""));
    }
}
