package app.font;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ads.PrefsHelper;

import com.zenlator.kitabi.R;

import java.io.File;
import java.util.ArrayList;

/**
 * FontManager is responsible for managing the currently selected font for any context.
 * It also detects all available fonts in the asset directory and the external storage,
 * and provides functionality for font selection and scanning.
 */
public class FontManager {
    // Preference key under which the selected font path is stored.
    public static String currentFontKey = "CURRENTFONT";
    // Preference key under which the ';'-separated external font paths are stored.
    public static String externalFontPathKey = "EXTERNALFONTPATH";
    // Directory for font storage.
    private static String fontsDir = "fonts";
    // ArrayList to store the path of all available fonts.
    private ArrayList fontPaths;
    // The number of fonts bundled in the assets.
    private int fontCount;
    // ArrayList to store the names of all available fonts.
    private ArrayList fontNames;
    // The current Typeface object for the selected font.
    private Typeface currentTypeface;
    // The Context in which the FontManager is used.
    private Context context;
    private static FontManager instance;

    /**
     * Only a path outside the asset fonts, with WRITE_EXTERNAL_STORAGE granted, is opened as a
     * file; anything else is opened as an asset.
     */
    private void loadSavedFont() {
        //Default to the first font when none was saved yet
        String path = PrefsHelper.getString(currentFontKey, "");
        // An empty saved path is replaced by the first font and persisted, so later launches read
        // it back.
        if(fontPaths.size() > 0 && path
                .equals("")){
            path = (String) fontPaths.get(0);
            PrefsHelper.putString(currentFontKey, path);
        }

        try {
            if(isExternalFont(path) && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                Typeface typeface = Typeface.createFromFile(path);
                setTypeface(typeface);
            } else {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
                setTypeface(typeface);
            }
        }catch (Exception e){
            //fall back to the first font
            PrefsHelper.putInt("LASTFONTID",0);
            // On any load failure, LASTFONTID and the saved path are reset to the first font,
            // which is tried as an asset and then as a file.
            String fallbackFont = (String) fontPaths.get(0);
            PrefsHelper.putString(currentFontKey, fallbackFont);
            try{
                Typeface typeface = Typeface
                        .createFromAsset(context.getAssets(), fallbackFont);
                setTypeface(typeface);
            }catch (Exception ex){
                Typeface typeface
                        = Typeface.createFromFile(fallbackFont);
                setTypeface(typeface);
            }
        }
    }

    // Singleton pattern: Get the singleton instance of FontManager.
    public static FontManager getInstance() {
        if (instance == null)
            instance = new FontManager();
        return instance;
    }

    // Method to check if a given path already exists in the collected font paths.

    private boolean containsPath(String path) {
        boolean contains = false;
        // Compares exact strings; scanned fonts are stored as absolute paths and asset fonts as
        // "fonts/name.ttf".
        for (String p : (ArrayList<String>)fontPaths) {
            if (p.equals(path)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    // Returns true if the path is not one of the fonts bundled in the assets.


    private boolean isExternalFont(String path){

        String currentPath;
        boolean toReturn = true;
        // Only the first fontCount entries are asset fonts, so only those are checked.
        for(int i = 0; i < fontCount; i++){
            currentPath = (String) fontPaths.get(i);
            if(currentPath.equals(path)){
                toReturn = false;
                break;
            }
        }
        return toReturn;
    }


    private void loadAssetFonts() {
        AssetManager manager = context.getAssets();
        try {
            String[] fontFileNames = manager.list(fontsDir);

            for (String fontFile : fontFileNames) {
                if (fontFile.endsWith(".ttf")) {
                    fontNames.add(fontFile);
                    fontPaths.add(fontsDir + "/" + fontFile);
                }
            }
            // The lists are empty before this runs, so fontCount equals the number of .ttf assets;
            // any later entries are external.
            fontCount = fontNames.size();
        } catch (Exception e) {
        }
    }

    // Method to retrieve external fonts using stored font paths.

    private void loadExternalFonts() {
        // Keeps only paths whose file still exists and writes the registry back with each kept
        // path followed by ';'. For example, ";/a.ttf;/gone.ttf" becomes "/a.ttf;" when only
        // /a.ttf exists.
        String externalFontPaths =
                PrefsHelper.getString(externalFontPathKey, "");

        if (!externalFontPaths.equals("")) {
            String newPathsRegistry = "";
            for (String path : externalFontPaths.split(";")) {
                File file = new File(path);
                if (file.exists()) {
                    fontNames.add(file.getName());
                    fontPaths.add(file.getAbsolutePath());
                    newPathsRegistry += path + ";";
                }
            }
            PrefsHelper.putString(
                    externalFontPathKey, newPathsRegistry);
        }

    }

    private void scanFontFiles(File directory) {

        if (directory.isDirectory()) {
            // Recurses into subdirectories; only ".ttf" files (case-sensitive) that are not
            // already listed are added. A folder that cannot be read lists as null and adds none.
            File[] children = directory.listFiles();
            for (File child : children != null ? children : new File[0]) {
                if (child.isDirectory()) {
                    scanFontFiles(child);
                }
                if (child.isFile() && child.getPath().endsWith(".ttf")
                        && !containsPath(child.getAbsolutePath())) {
                    String pathsRegistry =
                            PrefsHelper.getString(externalFontPathKey, "");
                    // Entries are appended with a leading ';'; the empty segments this leaves are
                    // dropped on the next load.
                    pathsRegistry += ";" + child.getAbsolutePath();
                    PrefsHelper.putString(
                            externalFontPathKey, pathsRegistry);
                    fontNames.add(child.getName());
                    fontPaths.add(child.getAbsolutePath());

                }
            }
        } else if (directory.isFile() &&
                directory.getAbsolutePath().endsWith(".ttf") &&
                !containsPath(directory.getAbsolutePath())) {
            String pathsRegistry = PrefsHelper
                    .getString(externalFontPathKey, "");
            pathsRegistry += ";" + directory.getAbsolutePath();
            PrefsHelper.putString(externalFontPathKey, pathsRegistry);
            fontNames.add(directory.getName());
            fontPaths.add(directory.getAbsolutePath());

        }

    }

    //  Method to retrieve the current typeface object.

    public Typeface getTypeface() {
        return currentTypeface;
    }

    public Typeface createTypeface(int fontId) {
        Typeface typeface = null;
        try {
            // Indexes below fontCount are assets; a missing external file falls back to the first
            // font. The current font is not changed.
            if (fontId < fontCount) {
                typeface
                        = Typeface.createFromAsset(
                        context.getAssets(), (String) fontPaths.get(fontId));
            } else {
                File fontFile = new File(((String)
                        fontPaths.get(fontId)));
                if (fontFile.exists())
                    typeface
                            = Typeface.createFromFile(
                            new File((String) fontPaths.get(fontId)));
                else
                    typeface
                            = Typeface.createFromAsset(
                            context.getAssets(), (String) fontPaths.get(0));
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.font_error),
                    Toast.LENGTH_SHORT).show();
            typeface
                    = Typeface.createFromAsset(
                    context.getAssets(), (String) fontPaths.get(0));
        }
        return typeface;
    }

    // Method to get the names of all available fonts.

    public ArrayList getFontNames() {
        // Returns the live list; index i matches fontPaths index i, as taken by selectFont and
        // createTypeface.
        return fontNames;
    }

    // Initialize the FontManager with the provided context.
    // Load asset fonts and external fonts.
    // Also load saved font for this session.

    public void init(Context c) {

        // Must be called before any other instance method; the lists are null until then.
        this.context = c;
        fontNames = new ArrayList();
        fontPaths = new ArrayList();
        // Load asset fonts and external fonts.
        loadAssetFonts();
        loadExternalFonts();

        loadSavedFont();
    }

    // Scan directory of fonts.

    public void scanDirectory(File directory) {
        scanFontFiles(directory);
    }

    // Scan the external storage for fonts.
    public void scanExternalStorage(String relativePath) {
        File parentDir;
        // relativePath is resolved under the external storage root.
        parentDir = new File(Environment.getExternalStorageDirectory()
                + "/" + relativePath);
        scanFontFiles(parentDir);
    }

    // Select a font by index.

    public void selectFont(int i) {

        String currentFont = (String) fontPaths.get(i);
        try{
            if (i < fontCount) {
                currentTypeface = Typeface
                        .createFromAsset(context.getAssets(), currentFont);
            } else {
                File fontFile = new File(((String)
                        fontPaths.get(i)));
                if (fontFile.exists())
                    currentTypeface
                            = Typeface.createFromFile(
                            new File((String) fontPaths.get(i)));
                else
                    currentTypeface
                            = Typeface.createFromAsset(
                            context.getAssets(), (String) fontPaths.get(0));
            }
            // Saved only after a typeface was created; on failure the toast shows and the saved
            // font stays. The path is saved even when a missing file fell back to the first font.
            PrefsHelper.putString(currentFontKey, currentFont);
            setTypeface(currentTypeface);
        }catch (Exception e){
            Toast.makeText(context, context.getString(R.string.font_error)
                    + ":" + currentFont, Toast.LENGTH_SHORT).show();
        }
    }

    // Method to set the current typeface object.

    public void setTypeface(Typeface typeface) {
        this.currentTypeface = typeface;
    }
}
