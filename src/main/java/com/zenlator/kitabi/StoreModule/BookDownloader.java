/*
 * Downloads a book's zip from Firebase Storage into a temp file under the app's files folder while
 * a spinner dialog is shown. On success it sets a per-user downloaded flag in prefs, extracts the
 * zip to files/books/<bookKey>, refreshes the registered store and shelf views, and can open the
 * book. Those views sit in the static updateObjects list, which addToObserverList fills with at
 * most one object per class; updateStoreUI and updateShelfUI walk it after each successful
 * download. The two download constructors differ in the dialog text and in whether the context is
 * notified as a DownloadClickListener. The single-argument constructor only keeps the context so
 * openBookAfterDownload can be called.
 */
package com.zenlator.kitabi.StoreModule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.R;
import app.ads.AnimationUtil;
import app.ads.HtmlParser;
import app.ads.PrefsHelper;
import app.shelf.Book;
import app.shelf.BookLoader;
import app.shelf.BookRepository;
import app.shelf.ShelfFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BookDownloader {
    /**
     * Root reference for all downloads; each constructor appends its url argument as a child path
     * of this location.
     */
    public static final String baseURL = "gs://storage.example/books";
    ProgressDialog progressBar;
    File zipFile;
    StorageReference reference;
    /**
     * Shared by every instance and holding one object per exact class. It stays null until
     * addToObserverList is first called, and the update methods iterate it directly.
     */
    private static ArrayList<Object> updateObjects;
    Context context;
    /**
     * Set only by the first constructor, by casting the context, so that context must implement
     * DownloadClickListener or construction throws ClassCastException.
     */
    public StoreAdapter.DownloadClickListener downloadListener;
    /**
     * Read by the completion handler to tell a cancelled task from a finished one. Cancelled by
     * the dialog's Cancel button and by the failure listener.
     */
    StorageTask<FileDownloadTask.TaskSnapshot> storageTask;

    /**
     * Work starts inside the constructor and the dialog is shown at once. createTempFile uses
     * bookKey as the prefix, so "b12" gives a name like b12<digits>.zip in getFilesDir. Java
     * rejects a prefix shorter than three characters with IllegalArgumentException, which the
     * IOException catch does not handle.
     */
    public BookDownloader(String bookKey, String url, final Context context, final boolean openOnDownload) {
        try {
            zipFile = File.createTempFile(bookKey, ".zip", context.getFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.context = context;
        this.downloadListener = (StoreAdapter.DownloadClickListener) context;
        reference = FirebaseStorage.getInstance().getReferenceFromUrl(baseURL).child(url);
        reference.getFile(zipFile).toString();
        createProgressDialog();
        final String key = bookKey;
        // Completion, failure and progress listeners are all chained onto the same task. On
        // failure both the failure listener and this completion handler run.
        storageTask = reference.getFile(zipFile).addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                // A cancelled or failed task skips extraction and UI updates. The temp file is still deleted
                // and the listener still notified below.
                if (storageTask.isCanceled() || !task.isSuccessful()) {
                    ;
                } else {
                    // The flag is set before extraction so that extractZip's failure path, through
                    // prematureDelete, can clear it again.
                    updateFirebaseUserDownloads();
                    addBookToDownloadedList(key);
                    // A failed extraction has removed the folder and the flag again and shown a
                    // failed download; the book is not opened.
                    boolean extracted = extractZip(zipFile, key);
                    // The store list is refreshed even after a failed extraction, so its rows read
                    // the flag as it stands after any removal.
                    updateStoreUI();
                    updateShelfUI(key);
                    // Without opening, the dialog closes at once. When the book is opened, the
                    // dialog stays up for 5000 ms after the book activity is started.
                    if (!openOnDownload || !extracted)
                        progressBar.cancel();
                    if (openOnDownload && extracted) {
                        openBookAfterDownload(key);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.cancel();
                            }
                        }, 5000);
                    }
                }
                // Reached on success, failure and cancel alike, so the temp zip is removed after
                // every completed task.
                try {
                    zipFile.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Fires after every completion, including cancelled and failed ones.
                downloadListener.onDownloadClicked();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Cancels the task, closes the dialog and shows the failure toast. Extraction is
                // skipped because the completion handler sees an unsuccessful task.
                storageTask.cancel();
                progressBar.cancel();
                Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                // The progress values are fixed: 50 on each progress event, then 100 one second
                // later. They do not depend on the snapshot's byte counts, and in STYLE_SPINNER
                // the dialog draws no bar.
                progressBar.setProgress(50);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(100);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Same download, extraction and refresh path as the first constructor. It shows "Updating
     * Book..." and has no cast to DownloadClickListener, so the context need not implement it and
     * is never notified.
     */
    public BookDownloader(String bookKey, String url, final Context context, final boolean openOnDownload, String mode) {
        try {
            zipFile = File.createTempFile(bookKey, ".zip", context.getFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.context = context;
        reference = FirebaseStorage.getInstance().getReferenceFromUrl(baseURL).child(url);
        reference.getFile(zipFile).toString();
        createProgressDialogUpdate();
        final String key = bookKey;
        storageTask = reference.getFile(zipFile).addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                // Same as in the first constructor: a cancelled or failed task skips extraction
                // and UI updates, but the temp file below is still deleted.
                if (storageTask.isCanceled() || !task.isSuccessful()) {
                    ;
                } else {
                    updateFirebaseUserDownloads();
                    addBookToDownloadedList(key);
                    // A failed extraction has removed the folder and the flag again and shown a
                    // failed download; the book is not opened.
                    boolean extracted = extractZip(zipFile, key);
                    updateStoreUI();
                    updateShelfUI(key);
                    if (!openOnDownload || !extracted)
                        progressBar.cancel();
                    if (openOnDownload && extracted) {
                        openBookAfterDownload(key);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.cancel();
                            }
                        }, 5000);
                    }
                }
                try {
                    zipFile.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                storageTask.cancel();
                progressBar.cancel();
                Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            }
        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                progressBar.setProgress(50);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(100);
                    }
                }, 1000);
            }
        });
    }

    /**
     * No download starts and every field except context stays null. openBookAfterDownload reads
     * only the context, so it can be called on such an instance.
     */
    public BookDownloader(Context context) {
        this.context = context;
    }

    private void updateFirebaseUserDownloads() {

    }

    /**
     * Extracts into files/books/<bookKey>. File.delete removes only an empty directory. An
     * existing non-empty folder is kept, and entries with the same name are overwritten. False
     * when the extraction was aborted, the book removed and a failed download shown.
     */
    private boolean extractZip(File zipFile1, String bookKey) {
        // Same path form as prematureDelete and the repository lookup in openBookAfterDownload, so
        // all three refer to one folder.
        String destPath = context.getFilesDir().getAbsolutePath() + "/books/" + bookKey;
        FileInputStream fis;
        ZipInputStream zipIn = null;
        FileOutputStream fos = null;
        try {
            File destFile = new File(destPath);
            if (destFile.exists()) {
                destFile.getCanonicalFile().delete();
                destFile.mkdirs();
            } else {
                destFile.mkdirs();
            }
            // The canonical destination is the base for the containment check on every entry.
            String destDir = destFile.getCanonicalPath();
            fis = new FileInputStream(zipFile1);
            zipIn = new ZipInputStream(fis);
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                String filePath = destPath + "/" + entry.getName();
                String entryPath = new File(filePath).getCanonicalPath();
                // For bookKey "b12", an entry "../x" resolves to files/books/x and throws, and the
                // catch removes the book. Appending the separator stops a sibling such as
                // files/books/b12extra from passing as a prefix match for files/books/b12.
                if (!entryPath.startsWith(destDir + File.separator)) {
                    zipIn.close();
                    throw new IOException("Entry is outside the target dir: " + entry.getName());
                }
                // A folder entry only makes its folder; a file entry gets its parent folders first.
                if (entry.isDirectory()) {
                    new File(filePath).mkdirs();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                new File(filePath).getParentFile().mkdirs();
                fos = new FileOutputStream(filePath);
                int read = 0;
                // Copies one byte per call until read returns -1, which marks the end of the
                // current entry, not of the whole zip.
                while ((read = zipIn.read()) != -1) {
                    fos.write(read);
                }
                // Each entry's output is closed before moving on, so only the entry being written
                // when an exception occurs is left open for the catch.
                zipIn.closeEntry();
                fos.close();
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
        } catch (Exception e) {
            // Streams left open by the aborted entry are closed before the folder is removed.
            try {
                if (fos != null) fos.close();
                if (zipIn != null) zipIn.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            // Also clears the prefs flag set by addBookToDownloadedList, so the book no longer
            // counts as downloaded.
            prematureDelete(bookKey);
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Deletes the children, with what subfolders hold, then the folder. The prefs key has the same
     * form as in addBookToDownloadedList.
     */
    private void prematureDelete(String bookKey) {
        String destPath = context.getFilesDir().getAbsolutePath() + "/books/" + bookKey;
        // Requires a signed-in user, because getCurrentUser() is dereferenced directly.
        PrefsHelper.remove(FirebaseAuth.getInstance().getCurrentUser().getUid() + bookKey);
        try {
            File dir = new File(destPath);
            // Nothing is deleted when the folder does not exist, for example when the failure came
            // before mkdirs.
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    AnimationUtil.deleteTree(new File(dir, children[i]));
                }
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateStoreUI() {
        // Uses exact class equality, so only an object whose class is exactly StoreFragment is
        // refreshed, not a subclass.
        for (Object object : updateObjects) {
            if (object.getClass().equals(StoreFragment.class)) {
                ((StoreFragment) object).storeBooksRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void updateShelfUI(String bookKey) {
        for (Object object : updateObjects) {
            // addToObserverList keeps at most one BookLoader, so the rescan of files/books runs at
            // most once per call.
            if (object.getClass().equals(BookLoader.class)) {
                BookLoader.scanBooks(context.getFilesDir() + "/books");
            }
        }
        // The repository is reloaded and its listeners notified before shelf fragments refresh, so
        // they read the list that includes the new folder.
        BookRepository.getInstance().reloadBooks();
        BookRepository.getInstance().notifyListeners();
        for (Object object : updateObjects) {
            if (object.getClass().equals(ShelfFragment.class)) {
                final ShelfFragment shelf = (ShelfFragment) object;
                shelf.refresh();
                shelf.bookListView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The book must already be in BookRepository under its files/books path; otherwise book is
     * null. The ImageView exists only as the shared-element source for the cover transition. The
     * book opens only if its HTML file passes hasBalancedDivs. Otherwise the context is cast to
     * MainActivity.
     */
    public void openBookAfterDownload(final String bookKey) {
        // The context must be an Activity, and later a MainActivity on the invalid-book path.
        final Activity activity = (Activity) context;
        Book book = BookRepository.getInstance().findByPath(
                activity.getFilesDir().getAbsolutePath() + "/books/" + bookKey);
        final ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(book.cover);
        // For bookKey "b12", the file checked is <filesDir>/books/b12/<htmlFile>, with the name
        // taken from the repository's Book.
        if (HtmlParser.hasBalancedDivs(book.path + "/" + book.htmlFile)) {
            // The open time is saved under title plus author in prefs and also stored on the Book
            // in the repository.
            book.lastOpened = new Date().getTime();
            PrefsHelper.putLong(book.title + book.author, book.lastOpened);
            BookRepository.getInstance().saveBook(book);
            final Intent i = new Intent(activity, BookActivity.class);
            i.putExtra("ORIENTATION", activity.getResources().getConfiguration().orientation);
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, imageView,
                    activity.getResources().getString(R.string.book_cover_animation));
            // startActivity is posted to the UI thread with the cover transition options built
            // above.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(i, options.toBundle());
                }
            });
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.invalid_book),
                    Toast.LENGTH_SHORT).show();
            ((MainActivity) activity).hideLoading();
        }
    }

    private void createProgressDialog() {
        progressBar = new ProgressDialog(context);
        progressBar.setMessage(
                context.getResources().getString(R.string.downloading_books_msg));
        progressBar
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // Cancel has an effect only once storageTask is set. Cancelling the task makes the
        // completion handler skip extraction.
        progressBar.setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (storageTask != null) {
                    storageTask.cancel();
                    progressBar.cancel();
                }
            }
        });
        progressBar.show();
    }

    private void createProgressDialogUpdate() {
        progressBar = new ProgressDialog(context);
        progressBar.setMessage(
                "Updating Book...");
        progressBar
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // Same Cancel behaviour as createProgressDialog: only the task and this dialog are
        // cancelled.
        progressBar.setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (storageTask != null) {
                    storageTask.cancel();
                    progressBar.cancel();
                }
            }
        });
        progressBar.show();
    }

    /**
     * The key is the user's uid from FirebaseAuth getCurrentUser() followed by bookKey, so the flag is per
     * user and book.
     */
    private void addBookToDownloadedList(String bookKey) {
        // prematureDelete removes this same key, so a failed extraction undoes the flag.
        PrefsHelper.putBoolean(FirebaseAuth.getInstance().getCurrentUser().getUid() + bookKey, true);
    }

    /**
     * Lazily creates the shared list, then replaces any object of the same exact class, so the
     * list holds one instance per class.
     */
    public static void addToObserverList(Object object) {
        if (updateObjects == null)
            updateObjects = new ArrayList<>();
        for (Object obj : updateObjects)
            if (obj.getClass().equals(object.getClass())) {
                updateObjects.remove(obj);
                // Breaking right after the removal stops the for-each from continuing over a
                // modified list, which would throw ConcurrentModificationException.
                break;
            }
        updateObjects.add(object);
    }
}
