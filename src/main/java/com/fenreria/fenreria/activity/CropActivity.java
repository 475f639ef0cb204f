/*
 * Loads the image at the launching intent's data URI into a CropImageView when the screen is
 * created.
 */
package com.fenreria.fenreria.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.views.CropImageView;

public class CropActivity extends YDActivity {

    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        handler = new Handler();

        final CropImageView cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        Intent intent = getIntent();
        // The URI comes from the intent's data field rather than from an extra.
        Uri uri = intent.getData();
        cropImageView.setImageURI(uri);

    }
}
