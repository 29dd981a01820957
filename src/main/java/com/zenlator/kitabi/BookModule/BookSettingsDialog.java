/*
 * Shows a floating reader settings panel for colour theme, brightness, font, font size, screen
 * orientation and page animation, and previews most changes live through the host activity, which
 * acts as BookSettingsListener. Brightness is applied and stored as soon as the bar moves. The
 * other choices are held in fields and written to PrefsHelper in onCancel, but only when the Done
 * button set doneClicked first. Any other cancel restores the saved colour mode. attachListener
 * must run before the view is created, because onCreateView and every button handler call the
 * listener directly.
 */
package com.zenlator.kitabi.BookModule;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ads.AnimationUtil;
import app.ads.Constants;
import app.ads.PrefsHelper;
import app.font.FontManager;

import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.R;

import java.util.ArrayList;

/**
 * Every control gets its tint from colorMode, so colorMode must stay in 1..4 to index the
 * BookActivity colour arrays.
 */
public class BookSettingsDialog extends DialogFragment {
    //current implementation of book font manager
    FontManager fontStore;
    //font names followed by the folder search entry
    private ArrayList fontNames;
    /**
     * Rebuilt by refreshFonts each time the font list changes; it backs fontSpinner.
     */
    private ArrayAdapter fontAdapter;
    //index of the current selected font
    private int fontId = 0;
    // (1,2,3,4) --> (white, sepia, grey, night)
    private int colorMode = 1;
    private Spinner fontSpinner;
    private SeekBar brightnessBar;
    /**
     * Set only by the Done button just before it cancels the dialog, so onCancel can tell a
     * confirm from a back press or an outside touch.
     */
    private boolean doneClicked;
    private Button doneButton, defaultColorButton, sepiaColorButton, greyColorButton, nightColorButton;
    Button defaultFontButton;
    BookSettingsListener listener;
    /**
     * Net size change made in this session, in steps of 0.05 per point; onCancel adds it to the
     * stored FONTSIZEOFFSET instead of replacing it.
     */
    float fontSizeOffset = 0;
    String fontName = null;
    /**
     * Point size shown in the label; the increase and decrease buttons step it only while it stays
     * within 15..50.
     */
    float fontSize = Constants.defaultFontSize;
    private boolean fontChanged;
    private boolean colorChanged;
    private boolean orientationChanged;
    private View rootView;
    /**
     * Stays -1 until the user taps an orientation icon; updateOrientationIcons and onCancel treat
     * any other value as an explicit choice.
     */
    private int orientationOverride = -1;
    private int orientation;
    /**
     * 0 vertical, 1 horizontal, 2 list, matching the three animation icons.
     */
    private int animationType;
    /**
     * True while the spinner's first selection callback is still expected, so that callback is
     * neither a font change nor a folder search.
     */
    private boolean ignoreNextSelection;
    TextView fontSizeText;
    private ImageView portraitLockIcon, landscapeIcon, fontDecreaseButton, fontIncreaseButton, themeIconOne, themeIconTwo, horizontalAnimIcon, verticalAnimIcon, listAnimIcon;

    /**
     * Implemented by the host activity; the dialog calls it to preview changes on the page and to
     * hand over committed settings.
     */
    public interface BookSettingsListener {
        void setDefaultColor(int colorMode);

        boolean hasFolderAccess();

        void redrawPage();

        void applyColorMode(int colorTheme);

        void onFontOffsetChanged(float offset);

        void reloadTypeface();

        void onOrientationChanged(float offset, int orientation);

        void onAnimationChanged();

        void setFontOffset(float offset);

        void saveReadingState();

        void setTypeface(Typeface typeFace);
    }

    /**
     * Each tinted control uses the colour at index colorMode - 1; for sepia (2) that is
     * iconColors[1]. The two buttons take the page background colour for their text, so the label
     * contrasts with the tinted button.
     */
    private void applyColorTheme() {
        doneButton.getBackground().setColorFilter(getActivity().getResources().getColor(BookActivity.iconColors[colorMode - 1]), PorterDuff.Mode.MULTIPLY);
        doneButton.setTextColor(getActivity().getResources().getColor(BookActivity.backgroundColors[colorMode - 1]));

        defaultFontButton.getBackground().setColorFilter(getActivity().getResources().getColor(BookActivity.iconColors[colorMode - 1]), PorterDuff.Mode.MULTIPLY);
        defaultFontButton.setTextColor(getActivity().getResources().getColor(BookActivity.backgroundColors[colorMode - 1]));

        brightnessBar.getProgressDrawable().setColorFilter(getActivity().getResources().getColor(BookActivity.iconColors[colorMode - 1]), PorterDuff.Mode.MULTIPLY);
        fontSizeText.setTextColor(getActivity().getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        brightnessBar.getThumb().setColorFilter(getActivity().getResources().getColor(BookActivity.iconColors[colorMode - 1]), PorterDuff.Mode.SRC_ATOP);
        fontSpinner.getBackground().setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]), PorterDuff.Mode.SRC_ATOP);
        fontDecreaseButton.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        fontIncreaseButton.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        themeIconOne.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        themeIconTwo.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        updateOrientationIcons();
        updateAnimationIcons();
    }

    /**
     * The value is stored under "num" in the fragment arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static BookSettingsDialog newInstance(int num) {
        BookSettingsDialog f = new BookSettingsDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * The chosen animation icon gets the theme colour and the other two share one dimmed colour.
     * Any value outside 0..2 leaves all three icons as they were.
     */
    private void updateAnimationIcons() {
        switch (animationType) {
            case 0:
                verticalAnimIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                listAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                horizontalAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                break;
            case 1:
                horizontalAnimIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                listAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                verticalAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                break;
            case 2:
                listAnimIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                verticalAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                horizontalAnimIcon.setColorFilter(Color.parseColor("#10808080"));
                break;
        }
    }

    /**
     * For MainActivity the highlight is chosen in this order: a pending override from this
     * session, then the saved ORIENTATION, and portrait when neither exists. Other hosts simply
     * show the current configuration of AnimationUtil.activity.
     */
    private void updateOrientationIcons() {
        if (getActivity() instanceof MainActivity) {
            if (orientationOverride != -1) {
                switch (orientationOverride) {
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        portraitLockIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                        landscapeIcon.setColorFilter(Color.parseColor("#10808080"));
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        portraitLockIcon.setColorFilter(Color.parseColor("#10808080"));
                        landscapeIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                        break;
                }
            } else if (PrefsHelper.getInt("ORIENTATION", -1) != -1) {
                if (PrefsHelper.getInt("ORIENTATION", -1) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    portraitLockIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                    landscapeIcon.setColorFilter(Color.parseColor("#10808080"));
                } else {
                    portraitLockIcon.setColorFilter(Color.parseColor("#10808080"));
                    landscapeIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                }
            } else {
                portraitLockIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                landscapeIcon.setColorFilter(Color.parseColor("#10808080"));
            }
        } else {
            if (AnimationUtil.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitLockIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
                landscapeIcon.setColorFilter(Color.parseColor("#10808080"));
            } else {
                portraitLockIcon.setColorFilter(Color.parseColor("#10808080"));
                landscapeIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
            }
        }
    }

    /**
     * Used by the icon handlers to reflect a tap at once, whatever the saved preference says.
     */
    private void highlightOrientation(boolean isPortrait) {
        if (isPortrait) {
            portraitLockIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
            landscapeIcon.setColorFilter(Color.parseColor("#10808080"));
        } else {
            portraitLockIcon.setColorFilter(Color.parseColor("#10808080"));
            landscapeIcon.setColorFilter(getResources().getColor(BookActivity.iconColors[colorMode - 1]));
        }
    }


    /**
     * Request code 123 is the folder picker started from the spinner's last entry. Only the part
     * of the path after its last ':' is passed on; for example "/tree/primary:Fonts" gives
     * "Fonts". The folder is then scanned and the spinner is rebuilt.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent
            data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == 123 && resultCode == Activity.RESULT_OK) {
            String path = data.getData().getPath();
            String[] folders = path.split(":");
            fontStore.scanExternalStorage(folders[folders.length - 1]);
            refreshFonts();
        }
    }

    /**
     * The Done button and every other dismissal both arrive here; doneClicked chooses between
     * committing the edits and undoing the live colour preview.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cleared straight away, so a later plain cancel of the same instance takes the undo path.
        if (doneClicked) {

            doneClicked = false;
            // With a saved orientation, the change is measured against that value. Without one,
            // any tap counts as a change, and otherwise only a value other than portrait does.
            if (getActivity() instanceof MainActivity) {
                if (PrefsHelper.getInt("ORIENTATION", -1) != -1) {
                    orientationChanged = !(orientation == PrefsHelper.getInt("ORIENTATION", -1));
                } else {
                    if (orientationOverride != -1) {
                        orientationChanged = true;
                    } else
                        orientationChanged = orientation != Configuration.ORIENTATION_PORTRAIT;
                }
            } else
                orientationChanged = orientation != getActivity().getResources().getConfiguration().orientation;

            // The colour was already previewed; this persists it. The page is redrawn here only
            // when no font or orientation change follows, because those branches notify the
            // listener through their own calls.
            if (colorChanged) {
                colorChanged = false;
                PrefsHelper.putInt("DEFAULT_COLOR", colorMode);

                if (listener != null) {
                    listener.applyColorMode(colorMode);
                    if (fontSizeOffset == 0 && !fontChanged && !orientationChanged)
                        listener.redrawPage();
                }

            }

            // ANIMATIONINDICATOR is written false when the animation type changed and true when it
            // did not.
            if (PrefsHelper.getInt("BOOKANIMATION", 0) != animationType) {
                PrefsHelper.putInt("BOOKANIMATION", animationType);
                PrefsHelper.putBoolean("ANIMATIONINDICATOR", false);
                listener.onAnimationChanged();
            } else {
                PrefsHelper.putBoolean("ANIMATIONINDICATOR", true);
            }

            // The orientation branch wins over the font branch, so a session that changed both
            // reports through onOrientationChanged. For example, a stored offset of 0.10 plus two
            // increases (0.10) is saved as 0.20.
            if (orientationChanged) {
                PrefsHelper.putInt("ORIENTATION", orientation);
                BookData.getInstance().setTextSize(fontSize);
                PrefsHelper.putFloat("FONTSIZEOFFSET", PrefsHelper.getFloat("FONTSIZEOFFSET", 0) + fontSizeOffset);
                PrefsHelper.putInt("FONTSIZESAMPLE", (int) fontSize);

                if (listener != null) {

                    fontStore.selectFont(fontId);
                    PrefsHelper.putInt("LASTFONTID", fontId);
                    listener.onOrientationChanged(fontSizeOffset, orientation);

                }
            } else if (fontSizeOffset != 0 || fontChanged) {
                fontChanged = false;
                BookData.getInstance().setTextSize(fontSize);
                PrefsHelper.putFloat("FONTSIZEOFFSET", PrefsHelper.getFloat("FONTSIZEOFFSET", 0) + fontSizeOffset);
                PrefsHelper.putString(FontManager.currentFontKey, fontName);
                PrefsHelper.putInt("FONTSIZESAMPLE", (int) fontSize);

                if (listener != null) {
                    fontStore.selectFont(fontId);
                    PrefsHelper.putInt("LASTFONTID", fontId);
                    listener.onFontOffsetChanged(fontSizeOffset);
                    listener.reloadTypeface();
                }
            }
        } else {
            // Undoes the live preview from the colour buttons by reloading the stored mode.
            colorMode = PrefsHelper.getInt("DEFAULT_COLOR", 1);
            listener.setDefaultColor(colorMode);
            listener.applyColorMode(colorMode);
            listener.redrawPage();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title-less dialog with the floating theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyTheme_FloatingDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get field from view

        colorMode = PrefsHelper.getInt("DEFAULT_COLOR", 1);
        // Font, animation and colour start from the saved values; for MainActivity the orientation
        // comes from the saved ORIENTATION, or portrait when none is stored.
        fontId = PrefsHelper.getInt("LASTFONTID", 0);
        animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        if (getActivity() instanceof MainActivity) {
            if (PrefsHelper.getInt("ORIENTATION", -1) != -1)
                orientation = PrefsHelper.getInt("ORIENTATION", Configuration.ORIENTATION_PORTRAIT);
            else
                orientation = Configuration.ORIENTATION_PORTRAIT;
        } else
            orientation = getActivity().getResources().getConfiguration().orientation;
        // Setting the adapter in refreshFonts fires one onItemSelected; this flag swallows it so
        // opening the dialog is not taken as a font change.
        ignoreNextSelection = true;
        // Sends the current session offset, which is 0 on a new instance, so the page starts with
        // no pending change.
        listener.setFontOffset(fontSizeOffset);


        // The cast below requires the layout root to be a ConstraintLayout.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(AnimationUtil.activity, R.anim.settings_animation);
        ((ConstraintLayout) rootView)
                .setLayoutAnimation(controller);


        // The dialog exists by now, because DialogFragment creates it before asking for the view.
        Window window = getDialog().getWindow();
        window.setWindowAnimations(R.style.SettingsAnimation);
        // Keep the navigation bar hidden while the dialog is shown
        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Immersive sticky mode lets a swipe show the navigation bar only briefly before it hides
        // again.
        window.getDecorView().setSystemUiVisibility(flags);

        portraitLockIcon = (ImageView) rootView.findViewById(R.id.port_lock);
        landscapeIcon = (ImageView) rootView.findViewById(R.id.landscape);
        fontIncreaseButton = (ImageView) rootView.findViewById(R.id.font_inc);
        fontDecreaseButton = (ImageView) rootView.findViewById(R.id.font_dec);
        doneButton = (Button) rootView.findViewById(R.id.done_button);
        // Sets the flag before cancel() so onCancel sees it and takes the commit path.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneClicked = true;
                getDialog().cancel();
            }
        });

        brightnessBar = (SeekBar) rootView.findViewById(R.id.brightness_bar);
        themeIconOne = (ImageView) rootView.findViewById(R.id.imageView2);
        themeIconTwo = (ImageView) rootView.findViewById(R.id.imageView);

        // Progress 0..100 maps to a window brightness of 0.0..1.0. The listener is attached after
        // setProgress, so the initial value is not written back. If the stored value is the
        // default 10, the progress is 1000, which the bar clamps to 100.
        brightnessBar.setMax(100);
        brightnessBar.setProgress((int) (getBrightness() * 100));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied and saved on every move, whatever the Done button does later.
                setBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        // Each colour button saves the reading state, previews the mode on the page and retints
        // this dialog. colorChanged makes onCancel store the mode, and a plain cancel reverts it.
        defaultColorButton = (Button) rootView.findViewById(R.id.color_default);
        defaultColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //First save the current settings
                listener.saveReadingState();

                colorMode = 1;
                listener.setDefaultColor(1);
                listener.applyColorMode(1);
                colorChanged = true;
                applyColorTheme();

            }
        });
        // Same sequence with mode 2.
        sepiaColorButton = (Button) rootView.findViewById(R.id.color_sepia);
        sepiaColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //First save the current settings
                listener.saveReadingState();

                colorMode = 2;
                listener.setDefaultColor(2);
                listener.applyColorMode(2);
                colorChanged = true;
                applyColorTheme();

            }
        });
        // Same sequence with mode 3.
        greyColorButton = (Button) rootView.findViewById(R.id.color_grey);
        greyColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //First save the current settings
                listener.saveReadingState();

                colorMode = 3;
                listener.setDefaultColor(3);
                listener.applyColorMode(3);
                colorChanged = true;
                applyColorTheme();

            }
        });
        // Same sequence with mode 4.
        nightColorButton = (Button) rootView.findViewById(R.id.color_night);
        nightColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //First save the current settings
                listener.saveReadingState();

                colorMode = 4;
                listener.setDefaultColor(4);
                listener.applyColorMode(4);
                colorChanged = true;
                applyColorTheme();

            }
        });
        // Resets only the size, not the selected font. The offset becomes the negative of the
        // stored one, so the sum written in onCancel returns to zero. For example, a stored 0.10
        // gives -0.10, and any steps made earlier in this session are dropped.
        defaultFontButton = (Button) rootView.findViewById(R.id.default_font);
        defaultFontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                //First save the current settings
                listener.saveReadingState();

                fontSizeOffset = PrefsHelper.getFloat("FONTSIZEOFFSET", 0);

                // The ".0" suffix makes the label match the float formatting the step buttons
                // produce.
                fontSizeText.setText(Constants.defaultFontSize + ".0");
                fontSize = Constants.defaultFontSize;
                fontSizeOffset = -(fontSizeOffset);
                listener.setFontOffset(fontSizeOffset);
            }

        });

        fontSizeText = (TextView) rootView.findViewById(R.id.font_size);
        // The shown size is the sample saved at the last commit, not a value derived from the
        // offset.
        fontSize = PrefsHelper.getInt("FONTSIZESAMPLE", Constants.defaultFontSize);
        fontSizeText.setText("" + fontSize);

        // Records the choice and highlights it; the orientation is applied only when Done commits
        // through onOrientationChanged.
        portraitLockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                orientationOverride = Configuration.ORIENTATION_PORTRAIT;
                highlightOrientation(true);

            }
        });

        landscapeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                orientationOverride = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                highlightOrientation(false);
            }
        });

        // Each step adds one point and 0.05 to the offset. For example, 20 becomes 21 with an
        // offset of 0.05, previewed through setFontOffset. At 50 the tap does nothing.
        fontIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (fontSize < 50) {
                    //First save the current settings
                    listener.saveReadingState();

                    fontSizeOffset += 0.05f;
                    fontSize = fontSize + 1;
                    fontSizeText.setText(fontSize + "");
                    listener.setFontOffset(fontSizeOffset);
                }

            }
        });

        // The mirror of the increase button, stopping at 15.
        fontDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (fontSize > 15) {

                    //First save the current settings
                    listener.saveReadingState();

                    fontSizeOffset -= 0.05f;
                    fontSize = fontSize - 1;
                    fontSizeText.setText(fontSize + "");
                    listener.setFontOffset(fontSizeOffset);
                }

            }
        });

        // The animation choice is only held here; onCancel compares it with BOOKANIMATION and
        // stores it.
        verticalAnimIcon = (ImageView) rootView.findViewById(R.id.anim_vertical);
        verticalAnimIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                animationType = 0;
                updateAnimationIcons();
            }
        });

        horizontalAnimIcon = (ImageView) rootView.findViewById(R.id.anim_horizontal);
        horizontalAnimIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                animationType = 1;
                updateAnimationIcons();
            }
        });

        listAnimIcon = (ImageView) rootView.findViewById(R.id.anim_list);
        listAnimIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                animationType = 2;
                updateAnimationIcons();
            }
        });

        // Must be set before refreshFonts, which reads the names from it.
        fontStore = FontManager.getInstance();

        fontSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        //populate spinner with font names
        refreshFonts();


        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                // The last entry is the "Search Folder" item added in refreshFonts; every other
                // index is used directly as the FontManager font id.
                if (index != fontNames.size() - 1) {
                    // Swallows the callback caused by setting the adapter, which would otherwise
                    // count as a font change.
                    if (ignoreNextSelection) {
                        ignoreNextSelection = false;
                    } else {
                        //First save the current settings
                        listener.saveReadingState();
                        fontId = index;
                        // The name kept here is written under FontManager.currentFontKey only on
                        // the font branch of onCancel.
                        fontName = fontStore.createTypeface(index).toString();
                        listener.setFontOffset(fontSizeOffset);
                        listener.setTypeface(fontStore.createTypeface(index));
                        fontChanged = true;
                    }
                } else {
                    // The guard keeps the opening callback from launching the picker when the
                    // restored index lands on the last entry.
                    if (!ignoreNextSelection) {
                        // Moves the spinner back to the current font so "Search Folder" never
                        // stays shown as the selection.
                        fontSpinner.setSelection(fontId);
                        int currentapiVersion = Build.VERSION.SDK_INT;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        try {
                            // On Android M and later the picker opens only if the host reports
                            // folder access; otherwise the method returns.
                            if (currentapiVersion >= Build.VERSION_CODES.M) {
                                if (!listener.hasFolderAccess())
                                    return;
                            }
                            // Code 123 is the request code that onActivityResult checks for.
                            startActivityForResult(intent, 123);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        applyColorTheme();
        return rootView;
    }

    /**
     * The stored value is read as an absolute number; the default 10 is clamped by the seek bar.
     */
    protected float getBrightness() {
        return Math.abs(PrefsHelper.getFloat("BRIGHTNESSVALUE", 10));
    }

    /**
     * Copies the manager's names and appends "Search Folder" as the last entry, so the index of
     * every other entry equals its font id. The stored index is restored only when it fits the new
     * list.
     */
    public void refreshFonts() {
        fontNames = new ArrayList(fontStore.getFontNames());
        fontNames.add("Search Folder");
        fontAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, fontNames);
        fontSpinner.setAdapter(fontAdapter);

        if (fontId < fontNames.size())
            fontSpinner.setSelection(fontId);
    }

    /**
     * Divides by 100, so a progress of 40 sets 0.4. This brightness belongs to the activity window
     * only, and the value is stored as BRIGHTNESSVALUE.
     */
    public void setBrightness(int progress) {

        // Apply the changes
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        float brightnessValue = progress / 100.0f;
        layout.screenBrightness = brightnessValue;

        getActivity().getWindow().setAttributes(layout);

        // Now save the brightness level.
        PrefsHelper.putFloat("BRIGHTNESSVALUE", brightnessValue);
    }

    /**
     * The activity must implement BookSettingsListener, or the cast throws ClassCastException.
     * This must be called before the dialog is shown.
     */
    public void attachListener(Activity mainActivity) {
        listener = (BookSettingsListener) mainActivity;
    }

}
