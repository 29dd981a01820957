/*
 * Lays out the dialog in code: a search field and button above a result list. The keyboard action
 * or the button runs search, which asks BookData for matches and refills the list; a row tap jumps
 * and closes. query keeps the text of the last search, so a row always pairs with the query that
 * found it.
 */
package search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookData;
import com.zenlator.kitabi.R;

import java.util.ArrayList;

/**
 * Searches the laid-out book text. A chosen match sets the search query, so the page shown next
 * highlights it, and jumps to its page.
 */
public class SearchDialog extends DialogFragment {
    private EditText queryText;
    private ArrayAdapter<SearchResult> adapter;
    private String query;

    public static SearchDialog newInstance() {
        return new SearchDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        queryText = new EditText(getActivity());
        queryText.setSingleLine();
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action runs a search, not only IME_ACTION_SEARCH; returning true marks the
        // action handled.
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        ImageButton searchButton = new ImageButton(getActivity());
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        LinearLayout bar = new LinearLayout(getActivity());
        // Zero width with weight 1 lets the field take all the width the button leaves.
        bar.addView(queryText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(searchButton);

        // Rows show SearchResult.toString, page then text, cut to two lines with an ellipsis so
        // long page text stays compact.
        adapter = new ArrayAdapter<SearchResult>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }
        };
        ListView results = new ListView(getActivity());
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setSearchQuery runs before jumpToPage so the jump already sees the query; page
                // is a 1-based string, so "12" jumps to index 11.
                BookActivity.setSearchQuery(query);
                ((BookActivity) getActivity()).jumpToPage(Integer.parseInt(adapter.getItem(position).page) - 1);
                dismiss();
            }
        });

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(results);
        return new AlertDialog.Builder(getActivity()).setView(root).create();
    }

    private void search() {
        // Trimmed, so a query of only spaces counts as empty.
        query = queryText.getText().toString().trim();
        // Clearing first means an empty or matchless search leaves the list blank instead of
        // showing old matches.
        adapter.clear();
        if (query.isEmpty()) {
            Toast.makeText(getActivity(), R.string.search_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // found is a raw list; addAll needs its elements to be SearchResult.
        ArrayList found = BookData.getInstance().search(query);
        if (found.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_match_found, Toast.LENGTH_SHORT).show();
        }
        adapter.addAll(found);
    }
}
