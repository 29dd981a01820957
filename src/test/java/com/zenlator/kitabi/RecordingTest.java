/*
 * Tests recording and playing back a reading in BookActivity under Robolectric, where looper time
 * is simulated and advanced only by idle. open() writes an 80-line HTML book into the app's files
 * folder, saves it in BookRepository and starts the reader, waiting until the loading panel is
 * gone; every test begins there, and the @After hook resets the shared BookData so the next test
 * opens afresh. choose() drives the overflow popup, recording() leaves on disk what a finished
 * recording would (a page log and an empty .m4a whose duration is registered with the player
 * shadow), and pages() samples the current page on a two-second clock. DeviceRecorder makes the
 * recorder fail the way a device's does.
 */
package com.zenlator.kitabi;

import static com.zenlator.kitabi.AppStartTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.shelf.Book;
import app.shelf.BookRepository;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookData;
import com.zenlator.kitabi.BookModule.flipview.FlipView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Recording and playing back a reading through the reader's overflow menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RecordingTest {
    /**
     * The book's folder, set by open(); recording() writes beside the book, and the first test
     * counts and deletes its files.
     */
    File folder;
    /**
     * The BookData singleton, captured once the reader has loaded, for page offsets and the
     * current page.
     */
    BookData data;

    @After
    public void releaseBook() {
        // BookData is one instance for the whole process, so without this reset one test's book
        // and page state would carry into the next.
        BookData.getInstance().reset();
    }

    /** Opens a book of 80 numbered lines (four pages) as the shelf does. */
    BookActivity open() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/tales");
        folder.mkdirs();
        StringBuilder html = new StringBuilder("<html>\n<body>\n<div>\n");
        // Eighty long paragraphs, enough for at least four pages at the configured screen size;
        // the tests use page offsets up to page 3.
        for (int i = 1; i <= 80; i++)
            html.append("<p>Line ").append(i).append(" of the tales goes on with a few more words to fill the page.</p>\n");
        Files.write(new File(folder, "tales.html").toPath(), html.append("</div>\n</body>\n</html>\n").toString().getBytes());
        Book book = new Book();
        book.title = "Tales";
        book.author = "Anon";
        book.path = folder.getPath();
        book.htmlFile = "tales.html";
        BookRepository.getInstance().saveBook(book);
        // setup() takes the activity through create, start and resume, so loading begins at once.
        BookActivity reader = Robolectric.buildActivity(BookActivity.class).setup().get();
        while (reader.findViewById(R.id.loadingPanel).getVisibility() != View.GONE) idle(250);
        // One more simulated second after the panel hides lets work queued after loading run
        // before any page offset is read.
        idle(1000);
        data = BookData.getInstance();
        return reader;
    }

    /** Taps the overflow button and the menu item in the popup that it shows. */
    static void choose(BookActivity reader, int item) {
        // The click shows a popup window, which the application shadow keeps as the latest popup.
        reader.findViewById(R.id.overflow).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view is either the ListView itself or a group whose first child is
        // the list, so both shapes are handled.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        // Items are matched by id, not by position; if no item has the id, nothing is clicked and
        // the test's later assertions fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) list.performItemClick(null, i, i);
    }

    /** Writes a recording (the audio that the recorder would leave, and its log) with the given offsets. */
    String recording(int offset, int durationMs, int... offsets) throws Exception {
        // Title-Author-offset-stamp, the same pattern the first test expects from the reader's own
        // recorder.
        String name = folder + "/Tales-Anon-" + offset + "-1700000000000";
        StringBuilder log = new StringBuilder();
        // Each entry is a time in ms, '$', a character offset and "$$", two seconds apart; offsets
        // (0, 500) give "0$0$$2000$500$$".
        for (int i = 0; i < offsets.length; i++) log.append(i * 2000).append('$').append(offsets[i]).append("$$");
        Files.write(new File(name).toPath(), log.toString().getBytes());
        // The audio file is empty; only its path and registered duration are used.
        Files.write(new File(name + ".m4a").toPath(), new byte[0]);
        // Without this entry the player shadow would not know the source; MediaInfo takes the
        // duration in ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name + ".m4a"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // playRecording takes the audio path, not the log path.
        return name + ".m4a";
    }

    /** The pages shown from now on every two seconds, each seen one second after its turn. */
    int[] pages(int count) throws Exception {
        int[] pages = new int[count];
        // Robolectric's uptime moves only as the looper is idled, so these waits cost no real
        // time.
        long start = SystemClock.uptimeMillis();
        // Sample i is read at start + 1000 + 2000·i, halfway through each two-second slot, so a
        // turn made at a slot's start has already happened; for three samples that is +1000, +3000
        // and +5000 ms.
        for (int i = 0; i < count; i++) {
            while (SystemClock.uptimeMillis() < start + 1000 + 2000 * i) idle(250);
            pages[i] = data.getCurrentPage();
        }
        return pages;
    }

    /** The recorder as on a device: prepare fails when its file cannot be written, and start needs a prepared recorder. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // A missing or read-only output folder fails here with the IOException that prepare()
            // declares.
            if (!new File(getOutputPath()).getParentFile().canWrite()) DeviceRecorder.<RuntimeException>raise(new IOException(getOutputPath()));
            super.prepare();
        }

        @Implementation
        protected void start() {
            // The plain shadow would start in any state, while a device throws
            // IllegalStateException when start comes before prepare.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("start before prepare");
            super.start();
        }

        /**
         * T is inferred as RuntimeException at the call and the cast is erased, so a checked
         * IOException leaves prepare(), which declares no checked exception.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> void raise(Throwable e) throws T {
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void recordAsksForPermissionsFirstThenLogsThePageEveryTwoSecondsUntilStopped() throws Exception {
        BookActivity reader = open();
        View label = reader.findViewById(R.id.recording_label);
        // No permissions are granted yet, so this first tap must request them instead of
        // recording.
        choose(reader, R.id.record);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(reader).getLastRequestedPermission().requestedPermissions));
        idle(500);
        assertEquals(View.GONE, label.getVisibility());
        // Only tales.html is in the folder: no log was begun.
        assertEquals(1, folder.list().length);

        // Granted for the whole application, so the next tap records.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FlipView pages = reader.findViewById(R.id.flip_view);
        // The recording starts on page 1, so the file name must carry page 1's offset.
        pages.flipTo(1);
        choose(reader, R.id.record);
        assertEquals(View.VISIBLE, label.getVisibility());
        // One second on page 1, then two seconds on page 2, makes the log hold one entry for each
        // page.
        idle(1000);
        pages.flipTo(2);
        idle(2000);
        // A second tap on record while recording stops it.
        choose(reader, R.id.record);
        assertEquals("Recording Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, label.getVisibility());
        // Everything but the book; exactly one file, the page log, must remain.
        File[] log = folder.listFiles((dir, name) -> !name.equals("tales.html"));
        assertEquals(1, log.length);
        assertTrue(log[0].getName(), log[0].getName().matches("Tales-Anon-" + data.pageOffset(1) + "-\\d{13}"));
        // Exactly two entries: a time and page 1's offset, then a time and page 2's offset.
        assertTrue(new String(Files.readAllBytes(log[0].toPath()))
                .matches("\\d+\\$" + data.pageOffset(1) + "\\$\\$\\d+\\$" + data.pageOffset(2) + "\\$\\$"));

        // a book folder that cannot be written: the recorder fails to prepare and nothing records
        for (File file : folder.listFiles()) file.delete();
        // With the folder gone its path cannot be written, so DeviceRecorder.prepare throws and
        // the reader reports failure.
        folder.delete();
        choose(reader, R.id.record);
        assertEquals("Recording Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void recordingsListsTheBooksRecordingsAndPlaysOneTurningPagesUntilBack() throws Exception {
        BookActivity reader = open();
        // Audio 20 s long starting at page 1, with log entries page 1, page 2, page 1 at 0, 2000
        // and 4000 ms.
        recording(data.pageOffset(1), 20000, data.pageOffset(1), data.pageOffset(2), data.pageOffset(1));
        // An audio file of another title, with no log, that the list must leave out.
        Files.write(new File(folder, "Other-Anon-0-1700000000000.m4a").toPath(), new byte[0]);
        choose(reader, R.id.recording_manager);
        idle(500);
        DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("fragment_recording");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Only the Tales recording is listed.
        assertEquals(1, list.getAdapter().getCount());
        // The entry for a recording starting at page 1 shows the page counted from one, so 2.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("\u0635\u0641\u062d\u06c1  2  "));
        list.performItemClick(null, 0, 0);
        // Samples at 1 s and 3 s follow the entries at 0 and 2000 ms.
        assertArrayEquals(new int[]{1, 2}, pages(2));
        // Back during playback stops playback instead of closing the reader.
        reader.findViewById(R.id.back).performClick();
        assertEquals(reader.getString(R.string.stop_playing_message), ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isFinishing());
        // By now the 4000 ms entry would have turned back to page 1 had playback gone on.
        idle(2500);
        assertEquals(2, data.getCurrentPage());
    }

    @Test
    public void playbackStopsAtTheEndOfTheRecording() throws Exception {
        BookActivity reader = open();
        // A 3 s audio file whose log would reach page 2 only at 4000 ms.
        reader.playRecording(recording(0, 3000, 0, data.pageOffset(1), data.pageOffset(2)));
        assertEquals(reader.getString(R.string.audio_stop_hint), ShadowToast.getTextOfLatestToast());
        // Samples at 1, 3 and 5 s: page 0, page 1, and still page 1, because the audio ends at 3
        // s, before the 4000 ms entry.
        assertArrayEquals(new int[]{0, 1, 1}, pages(3));
        // Reaching the end shows the same message as stopping by hand.
        assertEquals(reader.getString(R.string.stop_playing_message), ShadowToast.getTextOfLatestToast());
    }

    /** Equal offsets are spread towards the next entry's; a last run off the last page moves 16 characters a step. */
    @Test
    public void equalOffsetsInTheLogAreSpreadSoPlaybackMovesOn() throws Exception {
        BookActivity reader = open();
        int p1 = data.pageOffset(1), p3 = data.pageOffset(3);
        // Entries at 0, 2, 4 … 12 s: three at offset 0, then page 3, then three at 20 characters
        // before page 1.
        reader.playRecording(recording(0, 20000, 0, 0, 0, p3, p1 - 20, p1 - 20, p1 - 20));
        // The three zeros are spread towards p3, reaching pages 0, 1 and 2; then p3; the last run
        // has no next entry, so it moves by 16: p1-20, p1-4, p1+12, giving pages 0, 0, 1.
        assertArrayEquals(new int[]{0, 1, 2, 3, 0, 0, 1}, pages(7));
    }
}
