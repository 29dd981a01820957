/*
 * Scans the book folder, builds one label per matching file from the start page and the time
 * stored in its name, and plays the tapped file through the host activity, which must implement
 * RecordingListener. paths and labels grow in step, so a row's index picks its file.
 */
package recording;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenlator.kitabi.BookModule.BookData;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists the book's recordings, named title-subtitle-offset-millis.m4a inside the book folder, by
 * start page and date; a tap plays one through the activity.
 */
public class RecordingsDialog extends DialogFragment {

    public static RecordingsDialog newInstance() {
        return new RecordingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BookData bookData = BookData.getInstance();
        // Dashes in title and subtitle become spaces so the dashes left in a file name only
        // separate fields; title "A-B" and subtitle "C" give the prefix "A B-C-".
        String prefix = bookData.getTitle().replace('-', ' ') + "-" + bookData.getSubtitle().replace('-', ' ') + "-";
        final ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        File[] files = new File(bookData.getPath()).listFiles();
        if (files != null) {
            // Sorting by path puts the rows in file-name order.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix) && name.endsWith(".m4a")) {
                    // The name without prefix and ".m4a" splits into offset and millis: "120-5000"
                    // gives fields "120" and "5000".
                    String[] fields = name.substring(prefix.length(), name.length() - 4).split("-");
                    paths.add(file.getAbsolutePath());
                    // pageForOffset maps the offset to a page, shown with 1 added; the millis are
                    // formatted with the default locale's date and time style.
                    labels.add("\u0635\u0641\u062d\u06c1  " + (bookData.pageForOffset(Integer.parseInt(fields[0])) + 1) + "  "
                            + DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(fields[1]))));
                }
            }
        }
        return new AlertDialog.Builder(requireActivity())
                .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((RecordingListener) requireActivity()).playRecording(paths.get(which));
                    }
                }).create();
    }
}
