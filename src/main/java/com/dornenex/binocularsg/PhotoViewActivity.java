/*
 * Shows the same FileManager list as the gallery in a full-screen pager, starting at the "pos"
 * extra. Images appear in zoomable PhotoViews; other files show a thumbnail with a play button
 * that opens an external player through FileProvider. Share, delete and edit act on the current
 * page. A deletion first moves the pager to a neighbouring page and removes the file only once
 * scrolling is idle; the adapter then rebuilds every page. Going back returns the current index as
 * "newPosition", so the gallery can scroll and animate to it.
 */
package com.dornenex.binocularsg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.binocularsg.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {

    private ViewPager pager;
    private PhotoPagerAdapter adapter;
    /**
     * Set once a delete has moved the pager away from the chosen page; the next idle scroll state
     * performs the removal.
     */
    private boolean needReload = false;
    /**
     * Index of the item waiting to be removed; it means something only while needReload is true.
     */
    private int deletePos = 0;
    private TextView txtTitle;
    private View layBar, bottomBar;
    private ImageView btnEdit;



    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);
        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        btnEdit = findViewById(R.id.btnEdit);

        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled ( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected ( int position ) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged ( int state ) {
                switch ( state ) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Removal waits until the move animation ends, so the page being removed
                        // is off screen. Afterwards later items shift down by one: with 5 items
                        // and index 2 deleted, the pager had moved to 3, which is now index 2. If
                        // the last item was deleted, deletePos equals the new count, and ViewPager
                        // clamps it to the new last page.
                        if ( needReload ) {
                            needReload = false;
                            deleteFile(deletePos);
                            adapter.notifyDataSetChanged();
                            pager.setCurrentItem(deletePos, false);
                            updateTitleText(pager.getCurrentItem());
                        }
                        break;
                }
            }
        });
        pager.setAdapter(adapter = new PhotoPagerAdapter());
        int position = 0;
        if ( getIntent() != null && getIntent().getExtras() != null ) {
            // Falls back to the first item when the extra is missing.
            position = getIntent().getIntExtra("pos", 0);
        }



        // A long press on the title shows a dialog whose text is stored as hex and converted by
        // hexToString.
        txtTitle.setOnLongClickListener(view -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
            builder.setTitle( hexToString("436f7079726967687473"));
            builder.setMessage( hexToString("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322") );

            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });


        // Called directly so the title and edit button match the starting page even when the pager
        // reports no page change for it, as when starting at index 0.
        updateTitleText(position);

        pager.setCurrentItem(position);
        findViewById(R.id.btnShare).setOnClickListener(view -> share());

        findViewById(R.id.btnDelete).setOnClickListener(view -> delete());

        findViewById(R.id.btnEdit).setOnClickListener(view -> {
            Intent intent = new Intent(PhotoViewActivity.this, EditActivity.class);
            intent.putExtra("pos", pager.getCurrentItem());
            // Request code 100; an OK result is handled in onActivityResult.
            startActivityForResult(intent, 100);
        });

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    private void updateTitleText(int position) {
        String path = FileManager.getInstance().getPath(position);
        // A null path leaves the title and edit button unchanged.
        if (path == null) return;

        // Uses the same jpg/png suffix rule as the gallery; only images get the edit button.
        if ( !path.endsWith("jpg") && !path.endsWith("png") ){
            btnEdit.setVisibility(View.GONE);
        }else{
            btnEdit.setVisibility(View.VISIBLE);
        }

        // The counter is one-based; for example, index 0 of 12 items shows "1/12".
        txtTitle.setText(String.format(Locale.US,"%d/%d", position + 1, FileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBars();
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the editor sets FileManager.fileDeleted, so the gallery rebinds on
        // resume. The pager then jumps back to the first item.
        if ( resultCode == RESULT_OK ) {
            FileManager.getInstance().fileDeleted = true;
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
            updateTitleText(0);
        }
    }

    /**
     * Hides the bars, exposes the current file through the app's FileProvider authority, and
     * offers it to a chooser with an image or video MIME type picked by suffix. Any failure is
     * logged and reported with a toast.
     */
    private void share() {
        hideBars();
        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        if (path == null) return;

        try {
            File imageFile = new File(path);
            Uri uri = FileProvider.getUriForFile(this, "com.dornenex.binocularsg.provider", imageFile);

            if (path.endsWith("jpg") || path.endsWith("png")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Image"));
            } else {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Video"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PhotoViewActivity.this, "Sorry something went wrong.", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Reads the string two hex digits at a time and appends the character with that code. With an
     * odd length the trailing digit is skipped, because the loop stops at length - 1. A pair that
     * is not hex throws NumberFormatException.
     */
    public String hexToString(String s) {

        StringBuilder output = new StringBuilder();

        for (int i=0;i<s.length()-1;i+=2) {
            int  d = Integer.parseInt(s.substring(i, i+2), 16);
            output.append((char) d);
        }
        return output.toString();
    }



    /**
     * Asks for confirmation, calling the item "photo" for jpg/png and "video" otherwise.
     */
    private void delete() {


        String path = FileManager.getInstance().getPath(pager.getCurrentItem());
        if (path == null) return;


        String item = "video";
        if (path.endsWith("jpg") || path.endsWith("png")){
            item = "photo";
        }

        new AlertDialog.Builder(PhotoViewActivity.this)
                .setTitle("Delete " + item)
                .setMessage("Are you sure you want to delete this " + item + "?")
                .setPositiveButton(android.R.string.yes,
                (dialog, which) -> {
                    int pos = pager.getCurrentItem();
                    // With one file left there is no neighbour to move to, so the file is deleted
                    // at once and the viewer closes.
                    if ( FileManager.getInstance().getFilesCount() == 1 ) {
                        deleteFile(pos);
                        adapter.notifyDataSetChanged();
                        finish();
                    } else {
                        needReload = true;
                        deletePos = pos;

                        // Moves off the page being deleted: backward when it is the last page,
                        // otherwise forward. onPageScrollStateChanged removes it once the move
                        // settles.
                        if ( pos == FileManager.getInstance().getFilesCount() - 1 ) {
                            pager.setCurrentItem(pos - 1);
                        } else {
                            pager.setCurrentItem(pos + 1);
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();

    }

    /**
     * Removes the file through FileManager, then deletes its MediaStore row. The path must be read
     * before FileManager.deleteFile, because afterwards the index refers to another item.
     */
    private void deleteFile ( int pos ) {


        String path = FileManager.getInstance().getPath(pos);
        if (path == null) return;
        File file = new File(path);

        FileManager.getInstance().deleteFile(pos);

        // Uses the video table by default and the images table for jpg/png.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if ( path.endsWith("jpg") || path.endsWith("png") ) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch ( IOException e ) {
            canonicalPath = file.getAbsolutePath();
        }
        // Rows are matched on the DATA column. The canonical path is tried first; if no row
        // matched and the absolute path differs, that is tried too.
        int result = getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{canonicalPath});
        if ( result == 0 ) {
            final String absolutePath = file.getAbsolutePath();
            if ( !absolutePath.equals(canonicalPath) ) {
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        // The gallery reads this in onActivityReenter to scroll and choose the shared element.
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));

        super.onBackPressed();
    }


    /**
     * Builds each page from FileManager at the time it is requested, so pages stay consistent with
     * the current list after deletions.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount () {
            return FileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem ( ViewGroup container, int position ) {



            // The URI drives the thumbnail. The play button instead carries getPath, because
            // FileProvider needs a File.
            String path = FileManager.getInstance().getUriForPosition(position);

            if ( !path.endsWith("jpg") && !path.endsWith("png") ) {
                FrameLayout frame = new FrameLayout(container.getContext());
                ImageView image = new ImageView(container.getContext());
                ImageView btnPlay = new ImageView(container.getContext());
                btnPlay.setImageResource(R.drawable.ic_play);

                frame.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageLoader.getInstance().displayImage(path, image);

                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                btnPlay.setLayoutParams(params);

                frame.addView(btnPlay);
                btnPlay.setTag(FileManager.getInstance().getPath(position));
                btnPlay.setOnClickListener(v -> {
                    try {
                        File videoFile = new File((String) v.getTag());
                        Uri uri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.dornenex.binocularsg.provider", videoFile);

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "video/*");
                        // Lets the chosen player read the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                });
                // Tapping outside the play button toggles the bars, just as tapping an image page
                // does.
                frame.setOnClickListener(v -> toggleViewVisible());

                container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return frame;
            } else {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(path, photoView);
                photoView.setOnClickListener(v -> toggleViewVisible());
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }


        }

        @Override
        public void destroyItem ( @NonNull ViewGroup container, int position, @NonNull Object object ) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition ( @NonNull Object object ) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // rebuild all pages, which is how removals and edits appear.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject ( @NonNull View view, @NonNull Object object ) {
            // instantiateItem returns the page view itself as its key object.
            return view == object;
        }

    }

    /**
     * The visibility of the top bar decides which way the toggle goes.
     */
    private void toggleViewVisible() {
        if(layBar.getVisibility() == View.VISIBLE)
            hideBars();
        else
            showBars();
    }

    /**
     * Bars show over a white background and hide over black. onResume shows them again, for
     * example after returning from the share chooser.
     */
    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
}
