/*
 * Runs the book store screen. It signs the user in with a Google account turned into a Firebase
 * credential, then streams the Realtime Database "categories" and "books" nodes into two lists
 * behind a horizontal category strip and a two-column book grid. Every book query feeds one shared
 * ValueEventListener. That listener appends books it has not seen before, using uniqueBooks to
 * skip repeats and masterBookId to let the "All" view page forward. Category taps, searches and
 * the unpublished view each clear the lists and the seen-key map before attaching new queries.
 * database must be set before setFirebaseBooksListener runs, because that method builds booksRef
 * and publisherRef, which every other loader uses.
 */
package com.zenlator.kitabi.StoreModule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreFragment extends Fragment {
    /**
     * Books shown in the grid. The same instance is handed to each StoreAdapter, so it is cleared
     * and refilled in place, never replaced.
     */
    ArrayList<BookInfo> filteredBookList;
    /**
     * Categories for the strip. Index 0 holds the local "All" entry, which is added again after
     * every clear.
     */
    ArrayList<Category> categoryList;

    StoreAdapter recyclerAdapter;
    public static FirebaseAuth mAuth;
    /**
     * userPhoneNumber, userEmail and userId start empty. They are set only in the success branch
     * of firebaseAuthWithGoogle, not when the fragment opens with a user already signed in.
     */
    public static String userPhoneNumber = "";
    public static String userEmail = "";
    public static String userId = "";
    FirebaseDatabase database;
    DatabaseReference booksRef;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult checks to route the Google sign-in result to
     * handleSignInResult.
     */
    private static final int RC_SIGN_IN = 100;
    GoogleSignInAccount account;
    RecyclerView storeBooksRecyclerView;
    SignInButton signInButton;
    public ProgressBar storeProgress;
    /**
     * True only while showUnpublishedBooks is the active view. It decides which empty-list toast
     * the book listener shows.
     */
    private Boolean unpublishedCheck = false;

    /**
     * Key of the last book child passed to the book listener. loadData starts the next "All" page
     * at this key, and null means start from the first key.
     */
    private String masterBookId;
    private static boolean persistenceSet;
    private Activity activityReference;
    private LoginHandler loginHandler;

    /**
     * Page size for the "All" view. Because startAt is inclusive, each later page repeats
     * masterBookId, which uniqueBooks then skips, so a later page adds at most four new books.
     */
    private static final int TOTAL_ITEM_EACH_LOAD = 5;
    RecyclerView.LayoutManager gridLayoutManager;
    private Category categoryAll;
    /**
     * ALL means paged loading, any other non-empty value is a category key used in an equalTo
     * query, and "" marks a search or the unpublished view.
     */
    private String filterCategory;
    DatabaseReference categoriesRef;
    DatabaseReference publisherRef;
    /**
     * Maps user keys to publisher names, filled by the lookups the book listener starts.
     */
    public HashMap publishers;
    /**
     * Book keys already handled. Several live queries and overlapping pages all feed one listener,
     * and this map keeps each book from being added more than once.
     */
    private HashMap uniqueBooks;
    private static final String ALL = "All";
    /**
     * One instance is attached to every book query. It only appends, so callers clear both lists
     * themselves when the view changes.
     */
    private ValueEventListener bookValueEventListener;
    RecyclerView categoryRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * onCreateView casts the host activity to this interface. Its methods are called to switch the
     * activity's own UI between the signed-in and signed-out states.
     */
    public interface LoginHandler {
        void signIn();
        void signOut();
    }

    /**
     * The flag is static, so it holds across fragment instances for the life of the process.
     */
    public static boolean getPersistenceSet() {
        return persistenceSet;
    }

    public static void setPersistenceSet(boolean persistenceSet) {
        StoreFragment.persistenceSet = persistenceSet;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment, container, false);
        activityReference = getActivity();
        // Asking for the ID token with the web client id is what lets firebaseAuthWithGoogle build
        // a Firebase credential from the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activityReference, gso);
        mAuth = FirebaseAuth.getInstance();
        // Throws ClassCastException if the host activity does not implement LoginHandler.
        loginHandler = (LoginHandler) activityReference;
        LinearLayout scrollLayout = (LinearLayout) view.findViewById(R.id.scroll);
        signInButton = (SignInButton) scrollLayout.findViewById(R.id.sign_in_button);
        storeProgress = (ProgressBar) scrollLayout.findViewById(R.id.storeProgress);
        account = GoogleSignIn.getLastSignedInAccount(activityReference);
        swipeRefreshLayout = (SwipeRefreshLayout) scrollLayout.findViewById(R.id.swipe_refresh);
        storeBooksRecyclerView = (RecyclerView) scrollLayout.findViewById(R.id.recycle);
        categoryRecyclerView = (RecyclerView) scrollLayout.findViewById(R.id.category_list);
        filteredBookList = new ArrayList<>();
        categoryList = new ArrayList<>();
        categoryAll = new Category();
        filterCategory = ALL;
        categoryAll.setKey(ALL);
        categoryAll.setName(ALL);
        if(categoryRecyclerView.getAdapter() == null) {
            CategoryAdapter categoryAdapter = new CategoryAdapter(categoryList, activityReference);
            RecyclerView.LayoutManager categoryLinearLayoutManager = new LinearLayoutManager(activityReference, LinearLayoutManager.HORIZONTAL, false);
            categoryRecyclerView.setLayoutManager(categoryLinearLayoutManager);
            storeBooksRecyclerView.setItemAnimator(new DefaultItemAnimator());
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
        // The grid adapter is created here only for a user who is already signed in. After a fresh
        // sign-in, firebaseAuthWithGoogle installs it instead.
        if(storeBooksRecyclerView.getAdapter() == null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            recyclerAdapter = new StoreAdapter(filteredBookList, activityReference);
            gridLayoutManager = new GridLayoutManager(activityReference, 2);
            storeBooksRecyclerView.setLayoutManager(gridLayoutManager);
            storeBooksRecyclerView.setItemAnimator(new DefaultItemAnimator());
            storeBooksRecyclerView.setAdapter(recyclerAdapter);
        }

        if(FirebaseAuth.getInstance().getCurrentUser() == null)
            uiOnSignOut();
        else {
            database = FirebaseDatabase.getInstance();
            // The "All" entry goes in first, so the categories listener appends the server
            // categories after it.
            categoryList.add(0, categoryAll);
            setFirebaseCategoriesListener();
            // setFirebaseBooksListener needs the database assigned a few lines above.
            setFirebaseBooksListener();
            storeProgress.setVisibility(View.VISIBLE);
            uiOnSignIn();
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                switch (view.getId()){
                    case R.id.sign_in_button:
                        signIn();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh () {
                StoreFragment.this.swipeRefreshLayout.setRefreshing(false);
                // uniqueBooks has to be emptied, or every reloaded book would count as already
                // seen and be dropped.
                uniqueBooks.clear();
                masterBookId = null;
                filteredBookList.clear();
                categoryList.clear();
                categoryList.add(0, categoryAll);
                // A search or the unpublished view ("") has no category query to repeat, so the
                // refresh goes back to "All" (index 0).
                if (filterCategory.equals("")) {
                    filterCategory = ALL;
                    CategoryAdapter.setCurrentSelected(0);
                }
                categoryRecyclerView.getAdapter().notifyDataSetChanged();
                storeBooksRecyclerView.getAdapter().notifyDataSetChanged();

                setFirebaseBooksListener();
                setFirebaseCategoriesListener();
            }
        });

        uniqueBooks = new HashMap();
        publishers = new HashMap();
        BookDownloader.addToObserverList(this);
        return view;
    }

    /**
     * Opens Google's account picker. The result returns through onActivityResult with RC_SIGN_IN.
     */
    private void signIn () {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onResume () {
        super.onResume();
        ((MainActivity) activityReference).hideLoading();
    }

    /**
     * For ALL, it pages by key: the first call reads from the first key, and later calls start at
     * masterBookId. For a category key, it loads every book whose category_id matches, with no
     * paging. Each call attaches bookValueEventListener as a live listener, not a one-time read.
     */
    private void loadData () {
        if(filterCategory.equals(ALL)) {
            if(masterBookId == null)
                booksRef.orderByKey().limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(bookValueEventListener);
            else
                booksRef.orderByKey().startAt(masterBookId).limitToFirst(TOTAL_ITEM_EACH_LOAD).addValueEventListener(bookValueEventListener);
        }
        else {
            booksRef.orderByChild("category_id").equalTo(filterCategory).addValueEventListener(bookValueEventListener);
        }
    }

    /**
     * The scroll listener calls this. Only the "All" view pages, and only after a first page has
     * set masterBookId.
     */
    private void loadMoreData () {
        if(masterBookId != null && filterCategory.equals(ALL))
            loadData();
    }

    private void handleSignInResult (Task<GoogleSignInAccount> completedTask) {
        // getResult throws ApiException when the Google sign-in failed or was cancelled. That case
        // is ignored, so the signed-out UI stays as it was.
        try {
            account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            if(account != null) {
                // The progress bar is shown so that the first load's empty-result toast can
                // appear, since the book listener only shows a toast while progress is visible.
                storeProgress.setVisibility(View.VISIBLE);
                firebaseAuthWithGoogle(account);
            }
        }
        catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
        }

    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // Only the Google ID token is passed, and the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activityReference, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // On success it rebuilds the grid adapter and layout, copies the user's
                        // identity into the statics, resets paging and the filter to "All", and
                        // attaches both listeners.
                        if (task.isSuccessful()) {
                            StoreFragment.this.recyclerAdapter = new StoreAdapter(StoreFragment.this.filteredBookList, StoreFragment.this.activityReference);
                            StoreFragment.this.gridLayoutManager = new GridLayoutManager(StoreFragment.this.activityReference, 2);
                            StoreFragment.this.storeBooksRecyclerView.setLayoutManager(StoreFragment.this.gridLayoutManager);
                            StoreFragment.this.storeBooksRecyclerView.setItemAnimator(new DefaultItemAnimator());
                            StoreFragment.this.storeBooksRecyclerView.setAdapter(StoreFragment.this.recyclerAdapter);
                            StoreFragment.userId = StoreFragment.mAuth.getUid();
                            StoreFragment.userEmail = StoreFragment.mAuth.getCurrentUser().getEmail();
                            StoreFragment.userPhoneNumber = StoreFragment.mAuth.getCurrentUser().getPhoneNumber();
                            StoreFragment.this.database = FirebaseDatabase.getInstance();
                            // Clearing the lists drops anything shown before sign-in, and the null
                            // masterBookId makes paging begin at the first key.
                            uniqueBooks.clear();
                            masterBookId = null;
                            filteredBookList.clear();
                            categoryList.clear();
                            categoryList.add(0, categoryAll);
                            filterCategory = ALL;
                            CategoryAdapter.setCurrentSelected(0);
                            StoreFragment.this.setFirebaseBooksListener();
                            StoreFragment.this.setFirebaseCategoriesListener();
                            StoreFragment.this.updateUI();
                        }
                        else {
                            // On failure the progress bar is hidden, and updateUI shows whichever
                            // state FirebaseAuth now reports.
                            Toast.makeText(StoreFragment.this.getContext(), getString(R.string.store_connection_failed), Toast.LENGTH_SHORT).show();
                            StoreFragment.this.storeProgress.setVisibility(View.INVISIBLE);
                            StoreFragment.this.updateUI();
                        }
                    }
                });

    }

    /**
     * Resolves booksRef and publisherRef, adds an endless-scroll listener on the grid, creates a
     * new shared book listener, and finally calls loadData with the current filter.
     */
    private void setFirebaseBooksListener () {
        booksRef = database.getReference("books");
        publisherRef = database.getReference("users");
        // The cast needs gridLayoutManager to already be a GridLayoutManager, which onCreateView
        // and firebaseAuthWithGoogle set before calling this.
        storeBooksRecyclerView.addOnScrollListener(new EndlessScrollListener((GridLayoutManager) gridLayoutManager) {
            @Override
            public void onLoadMore (int page) {
                loadMoreData();
            }
        });
        bookValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Every child, seen before or not, moves masterBookId forward, so after a
                    // key-ordered page it holds the page's last key. For example, if a page
                    // returns keys k1 to k5, masterBookId becomes k5. The next page then reads k5
                    // to k9, and k5 is skipped as already seen.
                    masterBookId = data.getKey();
                    // A key is marked seen before the publish check, so an unpublished book hidden
                    // here is not looked at again until uniqueBooks is cleared.
                    if(!uniqueBooks.containsKey(data.getKey())){
                        uniqueBooks.put(data.getKey(), true);
                        BookInfo bookInfoServer = data.getValue(BookInfo.class);
                        BookInfo bookInfo = new BookInfo();
                        String title = bookInfoServer.getTitle();
                        String author = bookInfoServer.getAuthor();
                        String publisher_id = bookInfoServer.getPublisher_id();
                        String category = bookInfoServer.getCatID();
                        String img_url = bookInfoServer.getThumbnail();
                        String key = data.getKey();
                        String url = bookInfoServer.getUrl();
                        String sample_url = bookInfoServer.getSample_url();
                        String admobId = bookInfoServer.getAdmobid();
                        Double rating = bookInfoServer.getRating();
                        long updated_at = bookInfoServer.getZip_updated();
                        long published = bookInfoServer.getPublished();
                        boolean ispublished = bookInfoServer.getIspublished();
                        // Looks up the publisher's user record once. The name is added to
                        // publishers later and does not hold up adding the book.
                        publisherRef.orderByKey().equalTo(bookInfoServer.publisher_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange (DataSnapshot dataSnapshot) {
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    UserProfile userProfile = data.getValue(UserProfile.class);
                                    if(!publishers.containsKey(userProfile.uid))
                                        publishers.put(data.getKey(), userProfile.name);
                                }
                            }

                            @Override
                            public void onCancelled (DatabaseError databaseError) {

                            }
                        });

                        // Published books are shown to everyone. Unpublished ones are shown only
                        // when the signed-in user's uid equals the book's publisher_id.
                        if(ispublished || FirebaseAuth.getInstance().getCurrentUser().getUid().equals(bookInfoServer.publisher_id)){
                            // An empty thumbnail is replaced by a fixed default image URL.
                            if(img_url.equals(""))
                                img_url = "http://clok.contrarium.net/images/c/ce/Android.png";
                            bookInfo.setTitle(title);
                            bookInfo.setAuthor(author);
                            bookInfo.setPublisher_id(publisher_id);
                            bookInfo.setCatID(category);
                            bookInfo.setThumbnail(img_url);
                            bookInfo.setKey(key);
                            bookInfo.setUrl(url);
                            bookInfo.setSample_url(sample_url);
                            bookInfo.setZip_updated(updated_at);
                            bookInfo.setPublished(published);
                            bookInfo.setIspublished(ispublished);
                            bookInfo.setAdmobid(admobId);
                            bookInfo.setRating(rating);
                            filteredBookList.add(bookInfo);
                        }
                    }
                }
                // Visible progress means this is the first answer since a new load began, so an
                // empty result gets a toast. Later updates from the same live queries stay silent
                // because progress is hidden below.
                if(storeProgress.getVisibility() == View.VISIBLE) {
                    if(filteredBookList.size() == 0 && unpublishedCheck)
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.empty_unpublished_list), Toast.LENGTH_SHORT).show();
                    else if(filteredBookList.size() == 0)
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_match_found), Toast.LENGTH_SHORT).show();
                }
                storeProgress.setVisibility(View.GONE);
                storeBooksRecyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {
                // Shows the connection-failure toast only while a load is pending, then hides the
                // progress bar either way.
                if(storeProgress.getVisibility() == View.VISIBLE)
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.store_connection_failed), Toast.LENGTH_SHORT).show();
                storeProgress.setVisibility(View.GONE);
            }
        };

        loadData();
    }

    /**
     * Live listener on categories ordered by priority. Each snapshot appends every child after
     * whatever the list already holds, so callers clear the list and add "All" first.
     */
    private void setFirebaseCategoriesListener () {
        categoriesRef = database.getReference("categories");
        categoriesRef.orderByPriority().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Category catServer = data.getValue(Category.class);
                    Category cat = new Category();
                    cat.setName(catServer.getName());
                    // The snapshot key becomes the category key, and filterListByCategory maps a
                    // tapped name back to it.
                    cat.setKey(data.getKey());
                    categoryList.add(cat);
                }
                categoryRecyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {

            }
        });
    }

    /**
     * Finds the tapped name in categoryList and takes its key. If no name matches, filterCategory
     * is unchanged and nothing reloads. For example, tapping "All" after a search changes "" to
     * ALL, clears masterBookId and sets up a new book listener.
     */
    public void filterListByCategory (String category) {
        unpublishedCheck = false;
        String prevCategory = filterCategory;
        for(Category cat : categoryList)
            if(cat.getName().equals(category)) {
                filterCategory = cat.getKey();
                break;
            }
        if(!prevCategory.equals(filterCategory)) {
            storeProgress.setVisibility(View.VISIBLE);
            filteredBookList.clear();
            uniqueBooks.clear();
            storeBooksRecyclerView.getAdapter().notifyDataSetChanged();
            // Choosing "All" must restart paging from the first key, so masterBookId is cleared
            // and the listener rebuilt. Any other category loads in a single query.
            if(category.equals(ALL)) {
                masterBookId = null;
                setFirebaseBooksListener();
            } else {
                loadData();
            }
        }
        // Redraws the strip whether or not the filter changed.
        categoryRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Installs a new adapter over the same list so every cell binds again. Does nothing if the
     * view has not been created.
     */
    public void refreshRecyclerView () {
        if(storeBooksRecyclerView != null) {
            recyclerAdapter = new StoreAdapter(filteredBookList, activityReference);
            storeBooksRecyclerView.setAdapter(recyclerAdapter);
        }
    }

    /**
     * Runs three searches into the same list: a title prefix match, an author prefix match, and
     * the books of any publisher whose name has the prefix. uniqueBooks merges the results, so a
     * book matching both title and author appears once. Setting filterCategory to "" stops
     * loadMoreData from paging.
     */
    public void searchForBooks (String query) {
        unpublishedCheck = false;
        filterCategory = "";
        storeProgress.setVisibility(View.VISIBLE);
        filteredBookList.clear();
        uniqueBooks.clear();
        storeBooksRecyclerView.getAdapter().notifyDataSetChanged();

        // Prefix match: range from the query up to the query followed by "\uf8ff"
        booksRef.orderByChild("title").startAt(query).endAt(query + "\uf8ff").addValueEventListener(bookValueEventListener);
        booksRef.orderByChild("author").startAt(query).endAt(query + "\uf8ff").addValueEventListener(bookValueEventListener);
        // Publisher matches are read once. The books of each matching uid are then read once
        // through the shared book listener.
        publisherRef.orderByChild("name").startAt(query).endAt(query + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    UserProfile userProfile = data.getValue(UserProfile.class);
                    booksRef.orderByChild("publisher_id").equalTo(userProfile.uid).addListenerForSingleValueEvent(bookValueEventListener);
                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {

            }
        });
        categoryRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Queries books whose ispublished is false. The book listener still keeps only those whose
     * publisher_id matches the current user, so only the user's own unpublished books appear.
     */
    public void showUnpublishedBooks () {
        unpublishedCheck = true;
        filterCategory = "";
        storeProgress.setVisibility(View.VISIBLE);
        filteredBookList.clear();
        uniqueBooks.clear();
        storeBooksRecyclerView.getAdapter().notifyDataSetChanged();

        booksRef.orderByChild("ispublished").equalTo(false).addValueEventListener(bookValueEventListener);
        categoryRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Signs out of Firebase, then of Google. When the Google sign-out finishes, the database
     * references and lists are dropped and updateUI switches the views.
     */
    public void signOut () {
        storeProgress.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().signOut();
        mGoogleSignInClient.signOut().addOnCompleteListener(activityReference, new OnCompleteListener() {
            @Override
            public void onComplete (Task task) {
                StoreFragment.this.storeProgress.setVisibility(View.GONE);
                StoreFragment.this.account = null;
                // firebaseAuthWithGoogle reassigns these references on the next successful
                // sign-in, before it attaches any listener.
                StoreFragment.this.booksRef = null;
                StoreFragment.this.categoriesRef = null;
                StoreFragment.this.publisherRef = null;
                StoreFragment.this.database = null;
                masterBookId = null;
                StoreFragment.this.filteredBookList.clear();
                StoreFragment.this.categoryList.clear();
                StoreFragment.this.storeBooksRecyclerView.getAdapter().notifyDataSetChanged();
                StoreFragment.this.updateUI();
            }
        });
        mAuth.signOut();
    }

    /**
     * Picks the view state from the current Firebase user rather than from the Google account.
     */
    private void updateUI () {
        if(FirebaseAuth.getInstance().getCurrentUser() != null)
            uiOnSignIn();
        else
            uiOnSignOut();
    }

    /**
     * Tells the host activity first, then shows the store views and hides the sign-in button.
     */
    private void uiOnSignIn () {
        loginHandler.signIn();
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        categoryRecyclerView.setVisibility(View.VISIBLE);
        storeBooksRecyclerView.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of uiOnSignIn. It hides the store views and shows only the sign-in button.
     */
    private void uiOnSignOut () {
        loginHandler.signOut();
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        categoryRecyclerView.setVisibility(View.INVISIBLE);
        storeBooksRecyclerView.setVisibility(View.INVISIBLE);
        signInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Turns on the Firebase disk cache, keeps "books" and "categories" synced, and records this in
     * the static flag. Firebase accepts setPersistenceEnabled only before any other use of the
     * database instance.
     */
    private void setDatabasePersistence () {
        database.setPersistenceEnabled(true);
        database.getReference("books").keepSynced(true);
        database.getReference("categories").keepSynced(true);
        persistenceSet = true;
    }
}
