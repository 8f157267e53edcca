/*
 * Handles the camera permission. It requests the permission on creation and moves on to
 * MainActivity once it is granted, either from the request result or from onResume after the user
 * enables it in system settings. On denial it shows an info panel whose button opens this app's
 * settings page. Before leaving, it rebuilds FileManager's path list and finishes, so going back
 * never returns here.
 */
package com.dornenex.binocularsg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dornenex.binocularsg.utils.FileManager;

public class PermissionsActivity extends AppCompatActivity {

    private View layInfo;


    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        layInfo = findViewById(R.id.layInfo);


        // Request code 100 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                100);

    }

    /**
     * Opens this app's details page in system settings. Coming back from there runs onResume,
     * which checks the permission again.
     */
    public void btnTurnOn_Click ( View view ) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers a grant made in system settings while this screen was in the background.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ) {
            callMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult
            ( int requestCode, String[] permissions, int[] grantResults ) {

        switch ( requestCode ) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for ( int i = 0; i < grantResults.length; i++ ) {
                    if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                        granted = false;
                        break;
                    }
                }

                if ( granted ) {
                    callMainActivity();
                } else {
                    layInfo.setVisibility(View.VISIBLE);
                }

                return;
            }
        }
    }

    private void callMainActivity() {
        // Refreshes FileManager's path list before MainActivity starts; finish() removes this
        // screen from the back stack.
        FileManager.getInstance().initPhotosPaths();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
