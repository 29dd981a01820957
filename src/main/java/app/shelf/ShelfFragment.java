/*
 * Wires the shelf screen: onCreateView builds the vertical list over BookRepository's category
 * list, and setupRack builds a GridAnimRecyclerView of covers over the repository's books. A tap
 * on either view runs a Firebase lookup of books with the same title. After a one-second delay it
 * opens BookActivity if the book's HTML passes HtmlParser.hasBalancedDivs. Long presses go to
 * confirmDelete, which removes the book folder and rebuilds the repository. refresh reloads the
 * repository and redraws the grid one second later.
 */
package app.shelf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnimationUtil;
import app.ads.HtmlParser;
import app.ads.PrefsHelper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.R;
import com.zenlator.kitabi.StoreModule.BookDownloader;
import com.zenlator.kitabi.StoreModule.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts the book list (bookListView) and the cover grid (rackView). Both read from BookRepository,
 * and books can be opened or deleted from either.
 */
public class ShelfFragment extends Fragment {
    public FirebaseAuth auth;
    /**
     * adapter and bookListView back the vertical list; rackView is the cover grid created in
     * setupRack.
     */
    public BookListAdapter adapter;
    public BookListAdapter.BookListListener adapterListener;
    /**
     * bookCount, rowCount, columnCount and minRows size the cover grid; onCreateView overwrites
     * them from the repository and the orientation.
     */
    int bookCount;
    int columnCount;
    FirebaseDatabase database;
    private AlertDialog dialog;
    DatabaseReference dbRef;

    private TextView emptyMessage;
    private LinearLayout rackLayout;
    public RecyclerView rackView;
    int minRows;
    /**
     * mobileNumbers, emails and mobileNum are filled from the users records whose uid matches the
     * signed-in user; titles holds the keys of the books records matching the last tapped title.
     */
    public List emails;
    int rowCount;
    public RecyclerView bookListView;
    public BookShelfAdapter.ShelfListener shelfListener;
    /**
     * Set when openBook schedules an opening, and cleared by onResume when the SHELFLAYOUT
     * preference is on.
     */
    boolean pendingOpen;
    public List mobileNumbers;
    List titles;
    String mobileNum;

    public ShelfFragment() {
        super();

        this.bookCount = 16;
        this.rowCount = 3;
        this.columnCount = 4;
        this.minRows = 4;
        this.pendingOpen = false;
        this.titles = new ArrayList();
        this.mobileNumbers = new ArrayList();
        this.emails = new ArrayList();
        this.mobileNum = "";
        this.auth = FirebaseAuth.getInstance();
        this.database = FirebaseDatabase.getInstance();
        this.dbRef = this.database.getReference("users/");
        // getCurrentUser() returns null when no one is signed in, so the resulting exception is
        // caught and no users listener is registered.
        try {
            String userId = this.auth.getCurrentUser().getUid();
            // addValueEventListener stays attached, so onDataChange runs once with the current
            // data and again on every later change to the matching users.
            this.dbRef.orderByChild("uid").equalTo(userId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The lists are cleared first, so each snapshot replaces their contents
                    // instead of adding to them; mobileNum ends up holding the last matching
                    // child's value.
                    ShelfFragment.this.mobileNumbers.clear();
                    ShelfFragment.this.emails.clear();
                    Iterator it = dataSnapshot.getChildren().iterator();
                    while (it.hasNext()) {
                        DataSnapshot userSnapshot = (DataSnapshot) it.next();
                        UserProfile userProfile = userSnapshot.getValue(UserProfile.class);
                        ShelfFragment.this.mobileNumbers.add(userProfile.getMobilenum());
                        ShelfFragment.this.emails.add(userProfile.getEmailAddress());
                        try {
                            ShelfFragment.this.mobileNum = userSnapshot.child("mobilenum").getValue().toString();
                        } catch (NullPointerException nullPointerException) {
                            // A missing mobilenum child gives a null value, whose toString()
                            // throws, so the number falls back to an empty string.
                            ShelfFragment.this.mobileNum = "";
                        }
                    }
                }
            });
        } catch (Exception exception) {
        }
    }

    private void setupRack(LinearLayout linearLayout) {
        this.rackView = new GridAnimRecyclerView(getContext());
        // columnCount is read here, after onCreateView has adjusted it for landscape, so the grid
        // gets 4 or 5 columns.
        this.rackView.setLayoutManager(new GridLayoutManager(getContext(), this.columnCount));
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(linearLayout.getLayoutParams());
        this.rackView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.grid_animation));
        layoutParams.columnSpec = GridLayout.spec(0);
        layoutParams.rowSpec = GridLayout.spec(0);
        // These keep the grid centred.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.setGravity(Gravity.CENTER_HORIZONTAL);
        this.rackView.setLayoutParams(layoutParams);
        this.rackView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.rackView.setNestedScrollingEnabled(false);
        this.shelfListener = new BookShelfAdapter.ShelfListener() {
            public void onEmptyChanged(boolean empty) {
                if (empty) {
                    ShelfFragment.this.emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    ShelfFragment.this.emptyMessage.setVisibility(View.GONE);
                }
            }

            public void onItemLongClick(View view) {
                // Expects the item's first child to be the cover view that
                // BookShelfAdapter.bindItem tagged with its Book.
                final Book book = (Book) ((ViewGroup) view).getChildAt(0).getTag();
                ShelfFragment.this.confirmDelete(book);
            }

            public void onClick(View view) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.book_image);
                final Book book = (Book) imageView.getTag();
                ShelfFragment.this.database = FirebaseDatabase.getInstance();
                ShelfFragment.this.dbRef = ShelfFragment.this.database.getReference("books/");
                // The query result arrives asynchronously and only fills titles; openBook below
                // does not wait for it, and each tap attaches another listener that keeps updating
                // titles.
                ShelfFragment.this.dbRef.orderByChild("title").equalTo(book.title).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ShelfFragment.this.titles.add("empty");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ShelfFragment.this.titles.clear();
                        Iterator it = dataSnapshot.getChildren().iterator();
                        while (it.hasNext()) {
                            ShelfFragment.this.titles.add(((DataSnapshot) it.next()).getRef().getKey());
                        }
                    }
                });
                // The tapped cell stops being clickable before the delayed open is scheduled.
                view.setClickable(false);
                ShelfFragment.this.openBook(imageView, book);
            }
        };
        // The grid adapter reads BookRepository's books field, and refresh calls
        // notifyDataSetChanged on it after each reload.
        this.rackView.setAdapter(new BookShelfAdapter(getContext(), BookRepository.getInstance().books, this.shelfListener));
        linearLayout.addView(this.rackView);
        linearLayout.setGravity(Gravity.CENTER);
    }

    private void confirmDelete(final Book book) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getResources().getString(R.string.delete_message));
        // Being cancelable, the dialog is also dismissed by back or an outside tap, with the same
        // effect as No.
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The folder name is the last segment of the book's path, so files/books/Foo gives
                // Foo; the uid followed by that name is the preference key removed for this book.
                String[] split = book.path.split("/");
                String folderName = split[split.length - 1];
                // Deletion only happens when getCurrentUser() is non-null. Otherwise nothing is removed and the
                // failure toast is shown.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    PrefsHelper.remove(FirebaseAuth.getInstance().getCurrentUser().getUid() + folderName);
                    try {
                        File file = new File(book.path);
                        // Children are removed with AnimationUtil.deleteTree before the folder
                        // itself, since File.delete() only removes an empty directory.
                        if (file.isDirectory()) {
                            for (String child : file.list()) {
                                AnimationUtil.deleteTree(new File(file, child));
                            }
                            file.delete();
                        } else {
                            Toast.makeText(ShelfFragment.this.getContext(), ShelfFragment.this.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                            // A path that is not a directory shows the failure toast and returns
                            // before any rescan.
                            return;
                        }
                    } catch (Exception e) {
                        // After an exception the failure toast is shown, but execution continues
                        // into the rescan and the deleted toast.
                        Toast.makeText(ShelfFragment.this.getContext(), ShelfFragment.this.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                    }
                    // Rescanning the books folder rebuilds the repository from what is left on
                    // disk; the category list, main activity, grid and list are then refreshed
                    // from it, in that order.
                    BookLoader.scanBooks(ShelfFragment.this.getContext().getFilesDir() + "/books");
                    BookRepository.getInstance().clearCategoryList();
                    BookRepository.getInstance().reloadBooks();
                    MainActivity.refreshBooks();
                    ShelfFragment.this.refresh();
                    ShelfFragment.this.bookListView.removeAllViews();
                    // removeAllViews drops the list's current row views before
                    // notifyDataSetChanged rebinds them from the reloaded data.
                    ShelfFragment.this.bookListView.getAdapter().notifyDataSetChanged();
                    Toast.makeText(ShelfFragment.this.getContext(), book.title + " " + ShelfFragment.this.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ShelfFragment.this.getContext(), book.title + " " + ShelfFragment.this.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        this.dialog = builder.create();
        this.dialog.show();
    }

    private void openBook(final ImageView imageView, final Book book) {
        ((MainActivity) getActivity()).showLoading();
        // The Handler is created on the click's thread, the main thread, so run() executes there
        // one second later while the loading view is showing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Only a book whose HTML file passes hasBalancedDivs is opened; otherwise the
                // loading view is hidden and an invalid-book toast is shown.
                if (HtmlParser.hasBalancedDivs(book.path + "/" + book.htmlFile)) {
                    // lastOpened is milliseconds since the epoch and is also stored under the key
                    // title + author, so title Foo and author Bar give the key FooBar.
                    book.lastOpened = new Date().getTime();
                    PrefsHelper.putLong(book.title + book.author, book.lastOpened);
                    BookRepository.getInstance().saveBook(book);
                    final Intent intent = new Intent(ShelfFragment.this.getActivity(), BookActivity.class);
                    // The current orientation is passed as ORIENTATION, and the cover ImageView is
                    // the shared element of the scene transition.
                    intent.putExtra("ORIENTATION", ShelfFragment.this.getResources().getConfiguration().orientation);
                    final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ShelfFragment.this.getActivity(), imageView, ShelfFragment.this.getString(R.string.book_cover_animation));
                    ShelfFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ShelfFragment.this.startActivity(intent, options.toBundle());
                        }
                    });
                    return;
                }
                ((MainActivity) ShelfFragment.this.getActivity()).hideLoading();
                Toast.makeText(ShelfFragment.this.getActivity().getApplicationContext(), ShelfFragment.this.getString(R.string.invalid_book), Toast.LENGTH_SHORT).show();
            }
        }, 1000);
        // pendingOpen is set as soon as the open is scheduled, before the delayed HTML check runs.
        this.pendingOpen = true;
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refresh();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.main_fragment, viewGroup, false);
        ScrollView scrollView = (ScrollView) root.findViewById(R.id.scroll);
        this.emptyMessage = (TextView) root.findViewById(R.id.empty_message);
        this.bookListView = (RecyclerView) scrollView.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(AnimationUtil.activity);
        this.bookListView.setNestedScrollingEnabled(false);
        this.bookListView.setLayoutManager(layoutManager);
        this.adapterListener = new BookListAdapter.BookListListener() {
            public void onEmptyChanged(boolean empty) {
                if (ShelfFragment.this.emptyMessage != null) {
                    if (empty) {
                        ShelfFragment.this.emptyMessage.setVisibility(View.VISIBLE);
                    } else {
                        ShelfFragment.this.emptyMessage.setVisibility(View.GONE);
                    }
                }
            }

            // position indexes BookRepository.get, and only books with a cover are opened; label
            // rows still run the title query but nothing else.
            public void onItemClick(final View view, int position) {
                final Book book = BookRepository.getInstance().get(position);
                ShelfFragment.this.database = FirebaseDatabase.getInstance();
                ShelfFragment.this.dbRef = ShelfFragment.this.database.getReference("books/");
                ShelfFragment.this.dbRef.orderByChild("title").equalTo(book.title).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        ShelfFragment.this.titles.add("empty");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ShelfFragment.this.titles.clear();
                        Iterator it = dataSnapshot.getChildren().iterator();
                        while (it.hasNext()) {
                            ShelfFragment.this.titles.add(((DataSnapshot) it.next()).getRef().getKey());
                        }
                    }
                });
                if (book.cover != null) {
                    ((MainActivity) ShelfFragment.this.getActivity()).showLoading();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The row's fourth child is taken as the shared element for the cover
                            // transition into BookActivity.
                            View coverView = ((ViewGroup) view).getChildAt(3);
                            if (HtmlParser.hasBalancedDivs(book.path + "/" + book.htmlFile)) {
                                BookRepository.getInstance().saveBook(book);
                                book.lastOpened = new Date().getTime();
                                PrefsHelper.putLong(book.title + book.author, book.lastOpened);
                                Intent intent = new Intent(AnimationUtil.activity, BookActivity.class);
                                intent.putExtra("ORIENTATION", ShelfFragment.this.getResources().getConfiguration().orientation);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ShelfFragment.this.getActivity(), coverView, ShelfFragment.this.getString(R.string.book_cover_animation));
                                // startActivity is called directly, since this Runnable already
                                // runs on the main thread.
                                ShelfFragment.this.startActivity(intent, options.toBundle());
                                return;
                            }
                            Toast.makeText(AnimationUtil.activity, ShelfFragment.this.getResources().getString(R.string.invalid_book), Toast.LENGTH_SHORT).show();
                            ((MainActivity) ShelfFragment.this.getActivity()).hideLoading();
                        }
                    }, 1000);
                }
            }

            // Label rows have no cover, so long-pressing them offers no deletion.
            public void onItemLongClick(View view, int position) {
                Book book = BookRepository.getInstance().get(position);
                if (book.cover != null) {
                    ShelfFragment.this.confirmDelete(book);
                }
            }
        };
        // Entries of the category list without a cover become section labels in this adapter.
        this.adapter = new BookListAdapter(BookRepository.getInstance().getCategoryList(), this.adapterListener);
        this.adapter.setHasStableIds(true);
        this.bookListView.setAdapter(this.adapter);
        // Any repository change notifies the list adapter through this listener.
        BookRepository.getInstance().setListener(this.adapter::notifyDataSetChanged);
        // Landscape switches to 5 columns and at least 2 rows before the grid is built.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            this.columnCount = 5;
            this.minRows = 2;
        }
        this.rackLayout = (LinearLayout) root.findViewById(R.id.rack_layout);
        this.bookCount = BookRepository.getInstance().getBookCount();
        // rowCount is books divided by columns, rounded up, then raised to minRows. For example, 9
        // books in 4 columns give 2 + 1 = 3 rows, lifted to 4 in portrait.
        this.rowCount = (this.bookCount / this.columnCount) + (this.bookCount % this.columnCount == 0 ? 0 : 1);
        if (this.rowCount <= this.minRows) {
            this.rowCount = this.minRows;
        }
        setupRack(this.rackLayout);
        refresh();
        BookDownloader.addToObserverList(this);
        return root;
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Resuming hides the loading view that openBook or onItemClick showed before BookActivity
     * started.
     */
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideLoading();
        // Only with the SHELFLAYOUT preference on is the grid refreshed and pendingOpen consumed,
        // showing Updating... if an opening was scheduled.
        if (PrefsHelper.getBoolean("SHELFLAYOUT", false)) {
            refresh();
            if (this.pendingOpen) {
                Toast.makeText(getContext(), "Updating...", Toast.LENGTH_SHORT).show();
            }
            this.pendingOpen = false;
        }
    }

    public void refresh() {
        // The reload and grid redraw run one second later on the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BookRepository.getInstance().reloadBooks();
                ShelfFragment.this.rackView.getAdapter().notifyDataSetChanged();
            }
        }, 1000);
    }
}
