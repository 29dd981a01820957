/*
 * Builds a plain list dialog from whatever chapters holds when the dialog is created, and reports
 * a tap only through the listener given to setListener; the dialog moves no page itself.
 */
package contents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenlator.kitabi.BookModule.BookActivity;

import java.util.ArrayList;

/**
 * Lists the chapter titles; a tap opens the chapter's first page, taken from
 * BookActivity.chapterPages at the same position.
 */
public class IndexDialog extends DialogFragment {
    private ArrayList chapters = new ArrayList();
    private IndexListener listener;

    public static IndexDialog newInstance(int num) {
        IndexDialog f = new IndexDialog();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    public void setChapters(ArrayList chapters) {
        this.chapters = chapters;
    }

    public void setListener(IndexListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // toArray into a CharSequence array needs every element of chapters to be a CharSequence,
        // or it throws ArrayStoreException; an empty list gives a dialog with no rows.
        CharSequence[] titles = (CharSequence[]) chapters.toArray(new CharSequence[0]);
        return new AlertDialog.Builder(getActivity())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The tapped row indexes chapterPages, so that list needs an Integer at
                        // every chapter position, and setListener must have been called before any
                        // tap.
                        listener.onIndexSelected((Integer) BookActivity.chapterPages.get(which));
                    }
                }).create();
    }
}
