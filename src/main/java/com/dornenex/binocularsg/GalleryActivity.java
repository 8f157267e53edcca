/*
 * Shows the saved media as a grid of square cells. The item count and URIs come from the
 * FileManager singleton, thumbnails load through ImageLoader, and video durations are read with
 * one shared MediaMetadataRetriever. Tapping a cell opens PhotoViewActivity at that index with a
 * shared-element transition named "photo". When the viewer returns, onActivityReenter scrolls to
 * the index it reports, and the exit callback maps that cell as the shared element. The scroll
 * position survives recreation through the saved-instance bundle, and onResume rebinds the grid
 * when the viewer has flagged a change in FileManager.
 */
package com.dornenex.binocularsg;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.binocularsg.utils.AppManager;
import com.dornenex.binocularsg.utils.FileManager;
import com.dornenex.binocularsg.utils.GridSpacingItemDecoration;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the first fully visible grid position.
     */
    private static String LASTPOS = "lastPos";
    /**
     * Stays -1 until a saved bundle supplies a position; it is also the fallback index when the
     * viewer returns without "newPosition".
     */
    private int lastFirstVisiblePosition = -1;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    /**
     * Index the viewer reported on return. The exit shared-element callback uses it once, then
     * resets it to -1.
     */
    private int newSharedPos = -1;
    /**
     * Display width in pixels, read once in onCreate and divided by spanCount to size each cell.
     */
    private int screenWidth;
    /**
     * Number of grid columns: 3 normally, 5 when the display is rotated 90 or 270 degrees.
     */
    private int spanCount = 3;
    /**
     * One retriever serves every video cell. Each bind replaces its data source before reading the
     * duration. It is released when the activity is destroyed.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();




    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        // Must run before the adapter creates view holders, because each holder computes its cell
        // size from screenWidth.
        initScreenWidth();


        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));


        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if ( savedInstanceState != null ) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }


        // The grid is rebuilt on every creation, so the column count follows the rotation at that
        // moment; for example, ROTATION_90 gives 5 columns.
        spanCount = 3;
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }


        RecyclerView recyclerView = findViewById(R.id.recView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager = new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(adapter = new GalleryAdapter());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        manager.scrollToPosition(lastFirstVisiblePosition);


        // On return from the viewer, this swaps the shared element for the cell at the position
        // the viewer ended on, so the transition lands on the item shown last rather than the one
        // first tapped. Resetting to -1 makes later exits keep the default mapping.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements ( List<String> names, Map<String, View> sharedElements ) {
                if ( newSharedPos > -1 ) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });

        final AdView adView = findViewById(R.id.adView);
        // Either ad-removal flag hides the banner; otherwise a default ad request is loaded into
        // it.
        if (AppManager.getInstance().isAdsRemovedWithRewardedVideo() || AppManager.getInstance().isAdsRemoved) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }


    }

    @Override
    public void onBackPressed() {
        // Sends SHOW_AD locally on leaving, as onCreate does on entry.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PhotoViewActivity sets this flag after a successful edit result. Clearing it before
        // notifying means the full rebind happens once per change.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Frees the shared retriever used by every video cell; an exception here is only
            // logged.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The viewer puts its current pager index in "newPosition" when going back. Scrolling
        // there lays out that cell so the shared-element callback can find it with
        // findViewByPosition.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    /**
     * Stores the display width in pixels; cell sizing in RegularViewHolder depends on it.
     */
    public void initScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
    }


    /**
     * The count and URIs are read from FileManager on every call, so notifyDataSetChanged alone
     * picks up deletions.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder ( ViewGroup parent, int viewType ) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            return new RegularViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder ( RecyclerView.ViewHolder viewHolder, final int position ) {
            RegularViewHolder holder = (RegularViewHolder) viewHolder;

            // Any URI not ending in "jpg" or "png" is treated as a video and gets the play icon
            // and duration label.
            String uri = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(uri, holder.img);

            if ( !uri.endsWith("jpg") && !uri.endsWith("png") ) {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);


                // Reset first because holders are recycled. If reading the metadata or parsing it
                // fails, the cell keeps showing 00:00.
                holder.txtLength.setText("00:00");
                try {
                    // Points the single retriever at this cell's URI. This is safe to share
                    // because binds run one at a time on the main thread.
                    retriever.setDataSource(NVApplication.getContext(), Uri.parse(uri));
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // extractMetadata gives null when the duration key is missing; parseLong then
                    // throws, and the catch below handles it.
                    long timeInMillis = Long.parseLong( time );

                    // For example, 65000 ms becomes 65 s, giving 0 h, 1 min and 5 s, shown as
                    // "01:05". 3725000 ms becomes 3725 s, giving 1 h, 2 min and 5 s, shown as
                    // "01:02:05".
                    long duration = timeInMillis / 1000;
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);

                    // Values below 10 get a leading zero, so 5 becomes "05".
                    String min = minutes<10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);

                    String sec = seconds<10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                    if ( hours == 0 ) {
                        holder.txtLength.setText( min + ":" + sec );
                    } else {
                        holder.txtLength.setText("0" + hours + ":" + min + ":" + sec);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            }


            // The tag carries the bound index to the click handler. It is set again on every bind
            // so a recycled view opens the item it now shows.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick ( View v ) {
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", (int) v.getTag());
                    // On JELLY_BEAN and later, the viewer starts for a result with a scene
                    // transition naming the tapped image "photo", the same name the exit callback
                    // maps. Older versions start it without a transition.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this,
                                v, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount () {
            return FileManager.getInstance().getFilesCount();
        }


        /**
         * Holds the thumbnail, the video icon and the duration label of one grid cell.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder ( View itemView ) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                // Cells are square, with width and height both screenWidth / spanCount; for
                // example, 1080 px / 3 = 360 px.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }

    }



    @Override
    protected void onSaveInstanceState ( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Saves the first fully visible item, so a recreation such as a rotation (which can change
        // spanCount) scrolls back to the same item.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }


}
