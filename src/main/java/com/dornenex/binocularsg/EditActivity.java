/*
 * Loads the photo at the gallery position given by the "pos" extra, shows it, and lets the user
 * turn it by quarter turns before writing a new JPEG into the same folder. The bitmap field holds
 * the current, possibly turned, image: each turn replaces it, and save compresses whatever it
 * holds at that moment. After a successful save, the new file goes to the front of the shared
 * FileManager list and RESULT_OK is returned to the caller.
 */
package com.dornenex.binocularsg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dornenex.binocularsg.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the photo at the "pos" extra and saves it as a new photo beside it, leaving the original.
 */
public class EditActivity extends AppCompatActivity {

    private ImageView imgPhoto;
    private Bitmap bitmap;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
        imgPhoto = findViewById(R.id.imgPhoto);

        // A position outside the list gives a null path, and decodeFile returns null for a missing
        // or unreadable file. Both cases close the screen with a toast before any button listener
        // is set.
        path = FileManager.getInstance().getPath(getIntent().getIntExtra("pos", 0));
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, "Can't open the photo.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        imgPhoto.setImageBitmap(bitmap);

        findViewById(R.id.btnRotate).setOnClickListener(view -> {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Each tap turns the current bitmap another 90 degrees, so four taps bring it back to
            // the start. Width and height swap on every tap: a 4000x3000 image becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imgPhoto.setImageBitmap(bitmap);
        });
        findViewById(R.id.btnSave).setOnClickListener(view -> save());
        findViewById(R.id.btnCancel).setOnClickListener(view -> finish());
    }

    private void save() {
        // Named by the time, as captures are.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The new file goes in the source photo's own folder, which is the folder FileManager
        // scans.
        File file = new File(new File(path).getParentFile(), ts + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Can't save the photo.", Toast.LENGTH_LONG).show();
            return;
        }
        // Inserted at index 0 to match the newest-first order FileManager keeps, without a rescan
        // of the folder.
        FileManager.getInstance().addPhoto(file);
        setResult(RESULT_OK);
        finish();
    }
}
