/*
 * Binds store book entries to rows of a RecyclerView and turns each row's button into a Download,
 * Open or Update action. At bind time, three things pick the label: a per-user preference flag,
 * the book's folder under the app files directory, and the updated value in that folder's
 * info.xml. At click time, the same checks plus the current label choose between opening the local
 * copy and constructing a BookDownloader. Opening runs through showLoading, a one-second delayed
 * post, a check of the stored HTML file, and a shared-element start of BookActivity. The static
 * isBookOpen flag blocks repeat Open taps while one book is opening, and the constructor
 * separately loads the signed-in user's profile records from the database.
 */
package com.zenlator.kitabi.StoreModule;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.R;
import app.ads.HtmlParser;
import app.ads.PrefsHelper;
import app.shelf.Book;
import app.shelf.BookRepository;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * list and userProfiles are static, so each new adapter replaces what every other instance
 * and reader of StoreAdapter.list sees.
 */
public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.StoreItemHolder> {
    FirebaseDatabase database;
    DatabaseReference usersRef,myRef,myRefotctoken;
    FirebaseAuth auth;
    String uid,email;
    /**
     * Mobile number of the last profile the query matched; stays "" until the asynchronous query
     * answers, and also when that field is absent.
     */
    private String num="";
    public static List<UserProfile> userProfiles;
    public static List<BookInfo> list;
    Activity context;
    /**
     * Set when an Open tap is accepted; in this class it is cleared only on an invalid book or a
     * failed click.
     */
    public static boolean isBookOpen=false;
    public static String selectedBookID = "";

    /**
     * Stores the list statically and resets userProfiles to a new empty list, then starts a query
     * whose results arrive after the constructor has returned.
     */
    public StoreAdapter(List<BookInfo> list, Activity context) {
        StoreAdapter.list = list;
        this.context = context;
        userProfiles = new ArrayList<>();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        uid = auth.getCurrentUser().getUid();
        email = auth.getCurrentUser().getEmail();
        usersRef = database.getReference("users/");
        try {
            // Any failure here, including no user on StoreFragment.mAuth, is swallowed and leaves
            // userProfiles empty and num "".
            String userID = StoreFragment.mAuth.getCurrentUser().getUid();
            // A single-value listener fires once with every child of users/ whose uid child equals
            // the signed-in id, so normally zero or one record.
            usersRef.orderByChild("uid").equalTo(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot myDataSnapshot : dataSnapshot.getChildren()) {
                        UserProfile user = myDataSnapshot.getValue(UserProfile.class);
                        userProfiles.add(user);
                        try {
                            // With several matches, num ends as the last child's value; a missing
                            // mobilenum makes getValue return null, and the resulting
                            // NullPointerException resets num to "".
                            num = myDataSnapshot.child("mobilenum").getValue().toString();
                        }catch (NullPointerException e){
                            num="";
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Returns true only when the local info.xml holds an updated value that differs from the
     * book's zip_updated; a missing file or any parse error gives false, which labels the row
     * Open.
     */
    private boolean isBookUpdated(BookInfo book) {
        // The same folder files/books/<key> whose existence the row checks; info.xml sits directly
        // inside it.
        String xmlFilePath = context.getFilesDir().getAbsolutePath() + "/books/" + book.key + "/info.xml";
        try (FileInputStream xmlFile = new FileInputStream(xmlFilePath)) {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(xmlFile, null);
            int eventType = xmlPullParser.getEventType();
            String key = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Remembers the name of the latest start tag, so the next text event is read
                    // as that tag's content.
                    key = xmlPullParser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    switch (key) {
                        case "updated":
                            String updated = xmlPullParser.getText();
                            // The first text after an updated tag decides the result, e.g. stored
                            // "5" against zip_updated 6 gives "5" != "6", so true and an Update
                            // label.
                            return !updated.equals(String.valueOf(book.getZip_updated()));
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void openBookFromStore(ImageView view, BookInfo book) {
        // Looks the book up by the same folder path the row tests for existence, with no trailing
        // slash.
        Book storedBook = BookRepository.getInstance().findByPath(context.getFilesDir().getAbsolutePath() + "/books/" + book.getKey());
        // Only when HtmlParser.hasBalancedDivs accepts the stored HTML file does the book open;
        // otherwise the else branch undoes the loading state.
        if (HtmlParser.hasBalancedDivs(storedBook.path + "/" + storedBook.htmlFile)) {
            storedBook.lastOpened = new Date().getTime();
            // The open time is stored under title plus author, e.g. "A" and "B" give the key "AB",
            // and is also saved back through the repository.
            PrefsHelper.putLong(storedBook.title + storedBook.author, storedBook.lastOpened);
            BookRepository.getInstance().saveBook(storedBook);
            final Intent intent = new Intent(context, BookActivity.class);
            // Passes the current orientation so BookActivity receives the orientation the store
            // was showing in.
            intent.putExtra("ORIENTATION", context.getResources().getConfiguration().orientation);
            // Pairs the tapped cover view with the transition name from resources for a
            // shared-element animation.
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, view, context.getResources().getString(R.string.book_cover_animation));
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent, options.toBundle());
                }
            });
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_book), Toast.LENGTH_SHORT).show();
            ((MainActivity) context).hideLoading();
            // Clearing the flag lets Open taps work again; the caller re-enables the button after
            // this returns.
            isBookOpen = false;
        }
    }

    @NonNull
    @Override
    public StoreItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to RecyclerView itself.
        View rowItem = LayoutInflater.from(context).inflate(R.layout.store_item, parent, false);
        return new StoreItemHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(@NonNull StoreItemHolder holder, int position) {
        BookInfo book = list.get(position);
        holder.name.setText(book.getTitle());
        holder.author.setText(book.getAuthor());
        // The context must be a MainActivity, since the publisher name is resolved there from
        // publisher_id and the cast throws otherwise.
        holder.publisher.setText(((MainActivity) context).getPublisher(book.getPublisher_id()));
        holder.rating.setText(book.getRating() + "");

        try{
            // The flag key is the signed-in uid followed by the book key; with no signed-in user
            // the lookup throws and the catch leaves the label as the holder last had it.
            if (PrefsHelper.getBoolean(FirebaseAuth.getInstance().getCurrentUser().getUid() + book.getKey(), false)) {
                if (isBookUpdated(book)) {
                    holder.download.setText(context.getResources().getString(R.string.update_text));
                } else {
                    holder.download.setText(context.getResources().getString(R.string.open_text));
                }
            } else {
                // Without the flag, an existing book folder still counts as downloaded and gets
                // Open or Update.
                if (new File(context.getFilesDir() + "/books/" + book.getKey()).exists()) {
                    if (isBookUpdated(book)) {
                        holder.download.setText(context.getResources().getString(R.string.update_text));
                    } else {
                        holder.download.setText(context.getResources().getString(R.string.open_text));
                    }
                } else {
                    holder.download.setText(context.getResources().getString(R.string.download_text));
                }
            }
        }catch (Exception e){
        }

        // Unpublished books dim the button's parent to half opacity and show the inProgress image;
        // published ones reverse both, so recycled rows are reset.
        if (book.ispublished) {
            ((View) holder.download.getParent()).setAlpha(1.0f);
            holder.inProgress.setVisibility(View.INVISIBLE);
        } else {
            ((View) holder.download.getParent()).setAlpha(0.5f);
            holder.inProgress.setVisibility(View.VISIBLE);
        }
        // An empty thumbnail skips Glide, so the image view keeps whatever it showed before.
        if (!book.thumbnail.equals("")) {
            Glide.with(context).load(book.getThumbnail()).into(holder.thumbnail);
        }
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the Open label takes this guard. isBookOpen is static, so while one
                    // book is opening, taps on Open in every row and every adapter are ignored
                    // until it is cleared.
                    if (holder.download.getText().toString().equals(context.getResources().getString(R.string.open_text))) {
                        if (isBookOpen) return;
                        // Disabling the button before the delayed post stops a second tap on this
                        // row from queuing another open.
                        v.setEnabled(false);
                        isBookOpen = true;
                    }
                    // For a flagged book or an existing folder (the two that label a row Open or
                    // Update), an existing folder opens it unless the label is Update. Otherwise
                    // it is downloaded in "update" mode, or a toast is shown when the URL is empty.
                    if (PrefsHelper.getBoolean(FirebaseAuth.getInstance().getCurrentUser().getUid() + book.getKey(), false)
                            || new File(context.getFilesDir() + "/books/" + book.getKey()).exists()) {

                        if (new File(context.getFilesDir() + "/books/" + book.getKey()).exists() && !((Button) v).getText().toString().equals(context.getResources().getString(R.string.update_text))) {
                            ((MainActivity) context).showLoading();
                            // The button's parent holds the cover at child index 0, which becomes
                            // the shared element for the transition.
                            final ViewGroup view = ((ViewGroup) v.getParent());
                            // Opening runs 1000 ms later on the main thread, after showLoading, and
                            // the button is re-enabled only after openBookFromStore returns.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    openBookFromStore((ImageView) view.getChildAt(0), book);
                                    v.setEnabled(true);
                                }
                            }, 1000);
                        } else {
                            // The extra "update" argument distinguishes this download from the
                            // first-time one below.
                            if (!book.getUrl().equals(""))
                                new BookDownloader(book.getKey(), book.getUrl(), context, false,"update");
                            else {
                                Toast.makeText(context, context.getResources().getString(R.string.file_unavailable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else if (!book.getUrl().equals("")) {
                        // Reached only when the book has no flag and no folder, so this is a first
                        // download.
                        new BookDownloader(book.getKey(), book.getUrl(), context, false);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.file_unavailable), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Any failure in the handler re-enables the button and clears isBookOpen, so
                    // the row and other Open buttons stay usable.
                    Toast.makeText(context, "Download Error\nTry Again!" , Toast.LENGTH_SHORT ).show();
                    v.setEnabled(true);
                    isBookOpen = false;
                }


            }
        });



    }

    @Override
    public int getItemCount() {
        // A null list throws inside the try and is reported as zero items.
        try {
            if (list.size() == 0) {
                return 0;
            } else {
                return list.size();
            }
        } catch (Exception e) {
            return 0;
        }

    }
    /**
     * One-method callback that signals a download click.
     */
    public interface DownloadClickListener {
        void onDownloadClicked();
    }
    /**
     * Holds the store_item views found once per inflated row so that binding reuses them instead
     * of searching again.
     */
    class StoreItemHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView author;
        TextView publisher;
        TextView price;
        TextView rating;
        ImageView thumbnail;
        ImageView inProgress;
        Button download;

        public StoreItemHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.vname);
            author = itemView.findViewById(R.id.author);
            publisher = itemView.findViewById(R.id.publisher);
            price = itemView.findViewById(R.id.price);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            inProgress = itemView.findViewById(R.id.in_progress);
            download = itemView.findViewById(R.id.download_button);
            rating = itemView.findViewById(R.id.rating);
        }

    }
}
