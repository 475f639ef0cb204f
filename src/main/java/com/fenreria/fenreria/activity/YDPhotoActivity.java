/*
 * Lets subclasses pick an image from the gallery or a camera app and then crop it square.
 * openPickImage launches a chooser, and onActivityResult works out where the picked image lives.
 * That result goes to handlePickImage, which by default starts the crop, and then to
 * handleCropImage, which subclasses override to receive the cropped file. The camera target file
 * is kept in a static field between launch and result.
 */
package com.fenreria.fenreria.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.utility.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YDPhotoActivity extends YDActivity {
	protected static final int REQUEST_PICK_PHOTO = 9162;

	/**
	 * With showCamera on, one capture intent is made for each installed camera activity. Each one
	 * points at the same new file, and they are offered as extra choices next to the gallery pick.
	 */
	protected void openPickImage(boolean showCamera) {
		Intent photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent chooserIntent = Intent.createChooser(photoPickIntent, getResources().getString(R.string.post_photo_pick));

		if (showCamera) {
			List<Intent> cameraIntents = new ArrayList<Intent>();
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
			File file = ImageUtils.getUniqueImageFile();
			// The path is stored here because a camera result may return without data, so the
			// result handler needs this saved location to find the photo.
			outputFileUri = Uri.fromFile(file);
			for (ResolveInfo res : listCam) {
				String packageName = res.activityInfo.packageName;
				Intent intent = new Intent(captureIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.setPackage(packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				cameraIntents.add(intent);
			}
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		}

			startActivityForResult(chooserIntent, REQUEST_PICK_PHOTO);
	}

	protected static final int REQUEST_CROP_PHOTO = 6709;
	
	protected void openCropPhoto(Uri picUri) {
		Uri destination = Uri.fromFile(ImageUtils.getUniqueImageFile());

		// The crop is capped at the screen width in both dimensions. For example, a 1080 px wide
		// display allows at most a 1080×1080 crop.
		int size = getResources().getDisplayMetrics().widthPixels;
		
		Crop.of(picUri, destination)
				.asSquare().withMaxSize(size, size)
				.start(this);
	}

	protected void handlePickImage(Uri resultImage) {
		openCropPhoto(resultImage);
	}
	
	/**
	 * Empty by default. Subclasses override it to use the cropped image's Uri.
	 */
	protected void handleCropImage(Uri resultImage) {}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (REQUEST_PICK_PHOTO == requestCode) {
			if (RESULT_OK == resultCode) {
				/* A camera result may come back without data or action. */
				boolean isCamera;
				// A null intent counts as camera, and an intent with no action counts as gallery.
				// Otherwise the intent is treated as camera only when its action is
				// ACTION_IMAGE_CAPTURE.
				if (intent == null) {
					isCamera = true;
				} else {
					final String action = intent.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				Uri selectedImageUri;
				if (isCamera) {
					selectedImageUri = outputFileUri;
				} else {
					if (intent == null) {
						selectedImageUri = null;
					} else {
						selectedImageUri = intent.getData();
					}
				}

				// Cleared after every successful pick so a later result cannot reuse an old camera
				// file.
				outputFileUri = null;

				if (selectedImageUri == null) {
					Toast.makeText(this, "An error occurred while processing your photo!", Toast.LENGTH_SHORT).show();
				} else {
					handlePickImage(selectedImageUri);
				}
			}
		} else if (REQUEST_CROP_PHOTO == requestCode) {
			if (RESULT_OK == resultCode) {
				final Uri selectedCropUri = Crop.getOutput(intent);
				handleCropImage(selectedCropUri);
			}
		}
	}

	/**
	 * Static, so the value is shared by all instances of this class and its subclasses, rather
	 * than held separately per activity object.
	 */
	protected static Uri outputFileUri;
}
