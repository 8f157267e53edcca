/*
 * Drives the gallery grid, the full-screen viewer, sharing, editing and ad-removal saving through
 * Robolectric, on files that AppTestBase puts into the app's folder. Each test first lays out
 * files with addFile, then builds the activity that must list them, so the activity reads the
 * files as it starts. The helpers here fake video lengths, open the viewer at a list index, read
 * its title and confirm the last dialog. A fake media store provider is registered before each
 * test.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dornenex.binocularsg.utils.AppManager;
import com.dornenex.binocularsg.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestBase {

    /**
     * Registers a duration string for the file's data source. Robolectric matches it by the
     * context-and-Uri DataSource, so the app has to open the same file Uri for the value to apply.
     */
    private static void setLength(File video, String millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    /**
     * setup() runs create, start and resume. "pos" is an index into the newest-first list the
     * gallery shows.
     */
    private static PhotoViewActivity viewer(int position) {
        Intent intent = new Intent(app(), PhotoViewActivity.class).putExtra("pos", position);
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    }

    /**
     * The title reads position+1 "/" count, e.g. "2/3" for index 1 of three files.
     */
    private static String title(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** A media store that holds no rows for the test's files, as for files it never scanned. */
    @Before
    public void mediaStore() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Every query returns null rather than an empty cursor, so the code under test must
            // cope with a null cursor for the files.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /**
     * Assumes the latest dialog is a support AlertDialog, or the cast fails. idle(0) then runs the
     * work the click posts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void gridShowsFilesNewestFirstAndOpensTappedOne() throws Exception {
        // The numbers order the files: with 300 > 200 > 100, position 0 holds c.png and position 1
        // holds b.mp4, as the icon checks below expect.
        addFile("a.jpg", 100);
        setLength(addFile("b.mp4", 200), "65000");
        addFile("c.png", 300);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        // Lets the RecyclerView lay out its cells before the child count is read.
        idle(0);
        assertEquals(3, grid.getChildCount());
        View png = grid.findViewHolderForAdapterPosition(0).itemView;
        View video = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, png.findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.iconVideo).getVisibility());
        // 65000 ms is 65 s, which is one minute and five seconds, so "01:05".
        assertEquals("01:05", ((TextView) video.findViewById(R.id.txtLength)).getText().toString());

        // Index 2 is the oldest file, a.jpg. The viewer must be started for a result with that
        // index.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(PhotoViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("pos", -1));
    }

    @Test
    public void videoCellWhoseLengthCannotBeReadShowsZero() throws Exception {
        File unreadable = addFile("unreadable.mp4", 100);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app(), Uri.fromFile(unreadable)),
                new IllegalArgumentException("not a video"));
        setLength(addFile("long.mp4", 200), "65000");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        RecyclerView.Adapter adapter = grid.getAdapter();
        // Binds one holder directly instead of going through layout, so the same TextView is
        // reused for both rows.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        // Position 0 is long.mp4 (200 is newer than 100).
        adapter.bindViewHolder(holder, 0);
        TextView length = holder.itemView.findViewById(R.id.txtLength);
        assertEquals("01:05", length.getText().toString());
        // Rebinding to the unreadable file must overwrite the earlier "01:05". A thrown retriever
        // error therefore has to end in "00:00" and not leave the old text in place.
        adapter.bindViewHolder(holder, 1);
        assertEquals("00:00", length.getText().toString());
    }

    @Test
    public void viewerDeletesAfterConfirmAndReturnsPosition() throws Exception {
        addFile("a.jpg", 100);
        File middle = addFile("b.jpg", 200);
        addFile("c.mp4", 300);
        PhotoViewActivity viewer = viewer(1);
        assertEquals("2/3", title(viewer));

        viewer.findViewById(R.id.btnDelete).performClick();
        // The delete button only asks for confirmation, so the file stays until confirm().
        assertTrue(middle.exists());
        confirm();
        // Gives the page change that follows the deletion time to run.
        idle(1000);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        pager.computeScroll(); // the last frames of the scroll, which Robolectric does not draw
        pager.computeScroll();
        idle(100);
        assertFalse(middle.exists());
        assertEquals(2, FileManager.getInstance().getFilesCount());
        // Two files remain and the pager stays at index 1, which is now the last file, so "2/2".
        assertEquals("2/2", title(viewer));

        viewer.onBackPressed();
        // The index the gallery gets back is the viewer's current page after the deletion.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void deletingTheOnlyFileClosesViewer() throws Exception {
        File only = addFile("a.jpg", 100);
        PhotoViewActivity viewer = viewer(0);
        viewer.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertFalse(only.exists());
        // With no file left to show, the viewer finishes right after confirming. No scrolling is
        // waited for.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void shareOffersFileThroughProvider() throws Exception {
        File photo = addFile("a.jpg", 100);
        // As on a device, Pictures/ lies in the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(folder().getParentFile().getParentFile().toPath());
        PhotoViewActivity viewer = viewer(0);
        viewer.findViewById(R.id.btnShare).performClick();
        // The share must go out as a chooser that wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.dornenex.binocularsg.provider", shared.getAuthority());
        // A content Uri under the app's provider authority is checked instead of a file Uri, and
        // its path must end with the file name.
        assertTrue(shared.getPath().endsWith("/" + photo.getName()));
    }

    @Test
    public void editRotatesAndSavesNewPhotoFirstAndCancelWritesNothing() throws Exception {
        File original = addFile("a.jpg", 100);
        // Overwrites the placeholder with a real 40x20 JPEG, so the sizes can be checked after
        // rotating.
        try (FileOutputStream out = new FileOutputStream(original)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoViewActivity viewer = viewer(0);
        viewer.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;

        // The same edit intent is used twice. The cancelled editor must leave exactly one file in
        // the folder.
        EditActivity cancelled = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(1, folder().list().length);

        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.btnRotate).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Delivers the editor's result to the viewer as Android would, so the viewer reloads its
        // list.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, null);

        // Index 0 is the newest file, the saved copy. Rotating 40x20 by a quarter turn gives 20
        // wide and 40 high, while the original stays 40 wide.
        BitmapFactory.Options saved = size(FileManager.getInstance().getPath(0));
        assertEquals(20, saved.outWidth);
        assertEquals(40, saved.outHeight);
        assertEquals(40, size(original.getPath()).outWidth);
        assertTrue(FileManager.getInstance().fileDeleted);
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        // The viewer jumps to the new file at index 0 out of the two files now present.
        assertEquals("1/2", title(viewer));
    }

    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills in only outWidth and outHeight from the file's header, without decoding any
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void adRemovalSavedOnPauseIsLoadedAtNextStart() {
        AppManager.getInstance().isAdsRemoved = true;
        // Pausing the main activity must write the flag. Clearing it in memory and rerunning the
        // Application's onCreate then shows that it is read back from storage.
        mainController().pause();
        AppManager.getInstance().isAdsRemoved = false;
        ((NVApplication) app()).onCreate();
        assertTrue(AppManager.getInstance().isAdsRemoved);
    }
}
