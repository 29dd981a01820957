/*
 * Static helpers that copy the bundled book assets into the app's files directory, delete folder
 * trees, and run view animations that show or hide views. Every method except copyStream,
 * deleteTree, localizeBookTitle and rethrow reads the static activity field, so that field must be
 * set before any of them is called. copyBooks drives the copy by calling copyAssetDir for each
 * entry under the books asset folder, and copyAssetDir streams each file through copyStream.
 * slideInFromBottom and slideOutToTop clear the shared BookData loaded flag when their animation
 * starts and set it again when it ends.
 */
package app.ads;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlator.kitabi.BookModule.BookData;
import com.zenlator.kitabi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AnimationUtil {
    /**
     * Supplies the files directory, the assets, the window manager and the context for loading
     * animation resources. Holding it in a static field keeps that Activity reachable until the
     * field is replaced.
     */
    public static Activity activity = null;

    /**
     * Each name listed under the books asset folder is treated as a folder and copied by
     * copyAssetDir to filesDir/books/<name>. An entry is copied only when filesDir/books exists or
     * could be created.
     */
    public static void copyBooks()
    {

        String destPath = activity.getFilesDir().getAbsolutePath();

        AssetManager assets = activity.getAssets();
        String fileList[] = null;
        try {
            // list returns bare entry names, not paths, which is why each name is prefixed with
            // "books/" below.
            fileList = assets.list("books");
        } catch (IOException e1) {
        }
        for (String file : fileList) {
            File outFile = new File(destPath + "/books");
            boolean created = false;
            if (!outFile.exists()) {
                outFile.getParentFile().mkdir();
                created = outFile.mkdir();
            } else
                created = true;
            if (created)
                AnimationUtil.copyAssetDir("books/" + file);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time.
     * Neither stream is closed here; the caller owns both. Any failure, a checked IOException
     * included, is thrown unchanged through rethrow, so the IOException catch in copyAssetDir
     * still receives it.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (Throwable t) {
            // rethrow never returns normally; the throw in front lets the compiler treat this path
            // as ending the method.
            throw rethrow(t);
        }
    }

    /**
     * Deletes a file, or a folder with all that it holds, so a book's image subfolders go with it.
     */
    public static boolean deleteTree(File file) {
        // listFiles gives null for a plain file, so recursion stops there. Children are removed
        // first because File.delete fails on a folder that still holds anything. The result
        // reports only whether this top file was removed.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        return file.delete();
    }

    /**
     * Lists the files in asset folder assetDir and writes each one to the same relative path under the
     * app files directory. An existing file of that name is overwritten.
     */
    public static void copyAssetDir(String assetDir) {
        String destPath = activity.getFilesDir().getAbsolutePath();

        String fileList[] = null;

        AssetManager assets = activity.getAssets();

        try {
            fileList = assets.list(assetDir);
        } catch (IOException e2) {
        }
        for (String file : fileList) {
            // The target folder mirrors the asset path. For example, assetDir "books/b1" with
            // entry "p1.html" is written to filesDir/books/b1/p1.html.
            File outFile = new File(destPath + "/" + assetDir);
            boolean created = false;
            if (!outFile.exists()) {
                // mkdir creates a single level only, so the parent (filesDir/books for a book
                // folder) is made first.
                outFile.getParentFile().mkdir();
                created = outFile.mkdir();
            } else
                created = true;
            if (created) {
                try (InputStream in = assets.open(assetDir + "/" + file);
                     OutputStream out = new FileOutputStream(destPath + "/" + assetDir + "/" + file)) {
                    copyStream(in, out);
                    out.flush();

                } catch (IOException e) {
                    // a file that cannot be copied is skipped
                }
            }
        }
    }

    /**
     * Plays the fade_out animation and, when it ends, sets the view to INVISIBLE, so the view
     * keeps its layout space. The Animation is returned to the caller.
     */
    public static Animation fadeOutView(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        view.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return a;
    }

    /**
     * Maps several known raw book names to display titles. The four names ending in 1-4, 2-4, 4
     * and 2_2-4 all map to one title, and any other title comes back unchanged. Switching on a
     * String throws NullPointerException when title is null.
     */
    public static String localizeBookTitle(String title) {
        switch (title) {
            case "alhasnain":
                title = "گلدستہ اہل بیت باب ۱";
                break;
            case "گلدستہ اہل بیت باب 1-4":
            case "گلدستہ اہل بیت باب 2-4":
            case "گلدستہ اہل بیت باب 4":
                title = "گلدستہ اہل بیت باب ۴";
                break;
            case "گلدستہ اہل بیت باب 2_2-4":
                title = "گلدستہ اہل بیت باب ۴";
                break;
            case "Alhasnain 2":
                title = "گلدستہ اہل بیت باب ۲";
                break;
            case "Alhasanain3":
                title = "گلدستہ اہل بیت باب ۳";

        }
        return title;
    }

    /**
     * Gives the height in pixels of the activity's default display; crossSlide uses it as the
     * upper bound for its slide distance.
     */
    private static int getScreenHeight() {
        // Dummy DisplayMetrics created that we may fill with the current
        // display's metrics
        DisplayMetrics metrics = new DisplayMetrics();

        // Ask what the default display is and fill our metrics with this
        // information
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return the data!
        return metrics.heightPixels;
    }

    /**
     * Slides both views together for 300 ms at a constant speed, then hides secondView. The
     * distance is the screen height capped at one view's height. For example, a 1920 px screen and
     * a 600 px view give 600.
     */
    public static void crossSlide(View firstView, final View secondView) {
        AnimatorSet set = new AnimatorSet();
        int distance = getScreenHeight();
        ObjectAnimator o1;
        ObjectAnimator o2;
        // This is an exact class match, so a subclass of RecyclerView takes the else branch. In
        // the RecyclerView case, firstView rises from distance below into place while secondView
        // moves up by the same amount. Otherwise firstView drops from above while secondView moves
        // down.
        if (firstView.getClass().equals(RecyclerView.class)) {
            distance = (distance > secondView.getHeight()) ? secondView.getHeight() : distance;
            // ObjectAnimator resolves "TranslationY" to the view's setTranslationY setter.
            o1 = ObjectAnimator.ofFloat(firstView, "TranslationY", distance, 0);
            o2 = ObjectAnimator.ofFloat(secondView, "TranslationY", 0, -distance);
        } else {
            distance = (distance > firstView.getHeight()) ? firstView.getHeight() : distance;
            o1 = ObjectAnimator.ofFloat(firstView, "TranslationY", -distance, 0);
            o2 = ObjectAnimator.ofFloat(secondView, "TranslationY", 0, distance);
        }
        set.playTogether(o1, o2);
        set.setDuration(300);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE frees secondView's layout space; its translation is left at plus or minus
                // distance.
                secondView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Both views are made visible at the start so that each is drawn while it moves.
                firstView.setVisibility(View.VISIBLE);
                secondView.setVisibility(View.VISIBLE);
                if (firstView.getClass().equals(RecyclerView.class)) {
                    // A Handler created without a Looper binds to the calling thread's looper,
                    // here the thread that runs the animator. After 100 ms the list's data is
                    // refreshed and its layout animation is queued while it slides.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((RecyclerView) firstView).getAdapter().notifyDataSetChanged();
                            ((RecyclerView) firstView).scheduleLayoutAnimation();
                        }
                    }, 100);
                } else
                    new Handler().postDelayed(new Runnable() {
                        // A firstView that is not a RecyclerView must be a LinearLayout, or this
                        // cast throws. Its layout animation starts after 80 ms.
                        @Override
                        public void run() {
                            ((LinearLayout) firstView).startLayoutAnimation();
                        }
                    }, 80);
            }
        });
        set.start();
    }

    /**
     * The listener is set before the animation starts, so the start callback clears the BookData
     * loaded flag and the end callback sets it again. The view is made visible at once, so it is
     * drawn for the whole slide.
     */
    public static Animation slideInFromBottom(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_to_bottom);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                BookData.getInstance().setLoaded(true);

            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
                BookData.getInstance().setLoaded(false);
            }
        });
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
        return a;
    }

    /**
     * Sets the view to GONE only when slide_to_bottom_invisible ends; the BookData flag is left
     * untouched.
     */
    public static Animation slideOutToBottom(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_to_bottom_invisible);
        view.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
            }
        });
        return a;
    }

    /**
     * Works like slideOutToBottom, but also clears the BookData loaded flag at the start and sets
     * it at the end, right after the view becomes GONE.
     */
    public static Animation slideOutToTop(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_to_top);

        view.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
                BookData.getInstance().setLoaded(true);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
                BookData.getInstance().setLoaded(false);
            }
        });
        return a;
    }

    /**
     * Has no listener: the view is shown at once and BookData is not touched, unlike in
     * slideInFromBottom.
     */
    public static Animation slideInFromTop(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_to_top_visible);
        view.startAnimation(a);
        view.setVisibility(View.VISIBLE);
        return a;
    }

    public static void swipeHorizontally(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.horizontal_swipe);
        // A repeat count of 2 plays the animation three times in all before onAnimationEnd sets
        // the view to GONE.
        a.setRepeatCount(2);
        view.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // start() resets the animation's start time, so the run begins at the next drawn frame.
        a.start();
    }

    /**
     * Works the same as swipeHorizontally but uses vertical_swipe: three plays, visible at the
     * start, GONE at the end.
     */
    public static void swipeVertically(View view) {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.vertical_swipe);
        a.setRepeatCount(2);
        view.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationStart(Animation a) {
                view.setVisibility(View.VISIBLE);
            }
        });
        a.start();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no checked exception has to be
        // declared. The cast is erased at runtime, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
