/*
 * Shows the signed-in user's own profile with three selectable posting streams. It also lets the
 * user change the profile photo, background photo and message. A picked photo comes back through
 * onActivityResult. A profile photo is first cropped square. Either photo is then JPEG-compressed
 * and uploaded to Cloudinary on a worker thread, and the returned URL is handed to the user's
 * controller on the main thread through mHandler. The activity listens to that controller for
 * update progress and, while resumed, to bus events.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cloudinary.Cloudinary;
import com.cloudinary.android.Utils;
import com.soundcloud.android.crop.Crop;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.view.MyDetailsStreamView;
import com.fenreria.fenreria.api.view.UserDetailsView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.NavDrawerClickEvent;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;
import com.fenreria.fenreria.utility.events.UserLogoutEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class MyProfileActivity extends YDRootActivity implements ApiListener {

	/**
	 * Intent extra naming which stream opens first; any value other than the two non-default
	 * constants, or a missing extra, falls back to GIVING_STREAM.
	 */
	public static final String INTENT_EXTRA_SELECTED_STREAM = "MyProfileActivity.Stream";
	public static final int GIVING_STREAM = 0;
	public static final int INUSE_STREAM = 1;
	public static final int GIVES_STREAM = 2;

	private MyDetailsStreamView mDetailsView;
	private User mUser;
	private UserController mController;
	private UserDetailsView mUserView;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the upload threads run on
	 * that thread, where the controller and loading indicator are touched.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Anonymous users get no profile: the activity finishes and none of the fields below are
		// set.
		if (SessionManager.getInstance().isUserAnonymous()) {
			finish();
		}
		else {
			addCreditsText();
			navDrawer.setCurrentNavState(2);

			mUser = SessionManager.getInstance().getCurrentUser();
			mController = (UserController)BaseController.getControllerForModel(mUser);
			// Registering before updateModel lets onUpdateStarted and onUpdateComplete observe
			// this refresh; the listener is removed in onDestroy.
			mController.registerListener(this);
			mController.updateModel();

			mDetailsView = (MyDetailsStreamView)findViewById(R.id.profile);
			mDetailsView.setUser(mUser);
			mUserView = mDetailsView.getUserView();
			mUserView.setUserImageClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPickImage(REQUEST_PICK_PHOTO_PROFILE);
				}
			});

			mUserView.setEditBackgroundClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPickImage(REQUEST_PICK_PHOTO_BACKGROUND);
				}
			});

			mUserView.setEditLocationClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditLocation();
				}
			});

			Intent i = getIntent();
			if (i != null) {
				// For example, an extra of 2 shows the gives stream, 1 the in-use stream, and 0, 7
				// or no extra the giving stream.
				int selectedStream = i.getIntExtra(INTENT_EXTRA_SELECTED_STREAM, GIVING_STREAM);
				if (GIVES_STREAM == selectedStream) {
					mDetailsView.showGivesStream();
				}
				else if (INUSE_STREAM == selectedStream) {
					mDetailsView.showInuseStream();
				}
				else { //Default to giving stream
					mDetailsView.showGivingStream();
				}
			}
			mHandler = new Handler();
			YDAnalytics.getInstance().trackProfileView(this, "main");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The @Subscribe methods receive bus events only between here and onPause, so events
		// posted while the screen is in the background are not handled by it.
		EventManager.getInstance().registerForUpdates(this);

		updateCreditText();
		// Runs on every resume, not just the first, so the stream view is reset and refreshed each
		// time the screen returns to the foreground.
		mDetailsView.reset();
		mDetailsView.refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// An anonymous user's screen finished before it had a controller.
		if (mController != null) {
			mController.unregisterListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; otherwise it starts HomeActivity instead of calling
		// super, so the back key does not finish this activity.
		if (drawerLayout.isDrawerOpen(navDrawerView)) {
			drawerLayout.closeDrawer(navDrawerView);
		}
		else {
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		navSearch.setVisibility(View.GONE);
		setToolbarAsActionBar();
	}

	/**
	 * Request codes that route onActivityResult; openCropPhoto passes no code of its own, so the
	 * crop screen's result is matched against REQUEST_CROP_PHOTO_PROFILE.
	 */
	protected static final int REQUEST_PICK_PHOTO_PROFILE = 1234;
	protected static final int REQUEST_PICK_PHOTO_BACKGROUND = 2345;
	protected static final int REQUEST_CROP_PHOTO_PROFILE = 6709;
	protected void openPickImage(int requestCode) {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent chooserIntent = Intent.createChooser(galleryIntent,
				getResources().getString(R.string.post_photo_pick));
		startActivityForResult(chooserIntent, requestCode);
	}

	protected void openCropPhoto(Uri imageUri) {
		// Each crop overwrites one fixed file in the cache directory and is capped at a square of
		// the screen width, e.g. 1080x1080 on a 1080-pixel-wide display.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		//TODO: Make a resource and name it something more sensical
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		//For now match that size.
		Crop.of(imageUri, outputUri).asSquare().withMaxSize(widthPixels, widthPixels).start(this);
	}

	protected void openEditLocation() {
		final View v = getLayoutInflater().inflate(R.layout.dialog_edit_message, null);
		final EditText edit = (EditText)v.findViewById(R.id.messageEntry);

		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entered text, even an empty string, goes to the controller
						// unchanged; cancel leaves the message as it was.
						String newMessage = edit.getText().toString();
						mController.setUserMessage(newMessage);
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setView(v).show();
	}

	protected void handlePickProfileImage(Uri resultImage) {
		// Profile photos are not uploaded here; the cropped result returns with
		// REQUEST_CROP_PHOTO_PROFILE and is uploaded by handleCropImage.
		openCropPhoto(resultImage);

	}

	protected void handlePickBackgroundImage(Uri resultImage) {
		//TODO: cropping
		Bitmap userImage = ImageUtils.getBitmap(resultImage, this);
		if (userImage == null) {
			handleError("An error occurred while processing your photo!");
		}
		else {
			ImageView iv = (ImageView)findViewById(R.id.userBackground);
			iv.setImageBitmap(userImage);

			final Bitmap finalUserImage = userImage;
			// Compression and upload block, so they run on a plain background thread, and each
			// loading or controller step is posted back through mHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								startLoading();
							}
						});

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// JPEG at quality 50 keeps the upload small; the bytes are buffered in
						// memory and rewrapped as a stream for the uploader.
						finalUserImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						byte[] bitmapdata = bos.toByteArray();

						ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
						Cloudinary cloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(
								getApplicationContext()));
						// The "url" entry of the upload result map is the hosted address later
						// passed to the controller.
						final String url = cloudinary.uploader().upload(bs, null).get("url")
								.toString();
						findViewById(R.id.userBackground).setTag(url);

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mController.setBackground(url);
							}
						});
					}
					catch (IOException e) {
						// A failed upload stops the loading indicator and shows the same error as
						// a decode failure; the local preview already set stays on screen.
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								stopLoading();
								handleError("An error occurred while processing your photo!");
							}
						});
					}
				}
			}).start();
		}
	}

	protected void handleCropImage(Uri resultImage) {
		Bitmap userImage = ImageUtils.getBitmap(resultImage, this);
		if (userImage == null) {
			handleError("An error occurred while processing your photo!");
		}
		else {
			ImageUtils.unRotateImage(resultImage, this);
			ImageView iv = (ImageView)findViewById(R.id.userImage);
			iv.setImageBitmap(userImage);

			final Bitmap finalUserImage = userImage;
			// Same compress-and-upload sequence as the background path, except that it starts no
			// loading indicator and passes the URL to setProfileImage.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						finalUserImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
						byte[] bitmapdata = bos.toByteArray();

						ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
						Cloudinary cloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(
								getApplicationContext()));
						final String url = cloudinary.uploader().upload(bs, null).get("url")
								.toString();
						findViewById(R.id.userImage).setTag(url);

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mController.setProfileImage(url);
							}
						});
					}
					catch (IOException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								handleError("An error occurred while processing your photo!");
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (REQUEST_PICK_PHOTO_PROFILE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// A RESULT_OK with no data or no URI is reported with a toast; a cancelled pick
				// does nothing.
				Uri selectedImageUri = (data == null ? null : data.getData());
				if (selectedImageUri == null) {
					Toast.makeText(this, "An error occurred while processing your photo!",
							Toast.LENGTH_SHORT).show();
				}
				else {
					handlePickProfileImage(selectedImageUri);
				}
			}
		}
		else if (REQUEST_PICK_PHOTO_BACKGROUND == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				Uri selectedImageUri = (data == null ? null : data.getData());
				if (selectedImageUri == null) {
					Toast.makeText(this, "An error occurred while processing your photo!",
							Toast.LENGTH_SHORT).show();
				}
				else {
					handlePickBackgroundImage(selectedImageUri);
				}
			}
		}
		else if (REQUEST_CROP_PHOTO_PROFILE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// Crop.getOutput reads the cropped file's URI from the result intent, which then
				// goes through decode and upload.
				handleCropImage(Crop.getOutput(data));
			}
		}
	}

	@Subscribe
	public void onUserLogout(UserLogoutEvent event) {
		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
	}

	@Subscribe
	public void onError(ErrorEvent error) {
		handleError(error);
	}

	@Override
	public void onUpdateStarted() {
		startLoading();
	}

	@Override
	public void onUpdateComplete() {
		stopLoading();
		mDetailsView.refresh();
	}

	@Subscribe
	public void onCreditsChanged(UserCreditUpdatedEvent event) {
		updateCreditText();
	}

	@Subscribe
	public void onNavDrawerClick(NavDrawerClickEvent event) {
		drawerLayout.closeDrawer(navDrawerView);
	}

	@Subscribe
	public void onPostingViewClicked(PostingViewClickedEvent event) {
		Posting post = DataStore.getInstance().getPosting(event.getClickedPostingUid());
		PostingController controller = (PostingController)BaseController.getControllerForModel(post);
		if (controller.isAvailable() || controller.isInUseByCurrentUser()) {
			//Item is available or in use by the current user, go to the detail activity
            YDNavController.getInstance().openItemDetails(this, event.getClickedPostingUid());
		}
		else {
			//Item is gone, lets show a wish activity.
            YDNavController.getInstance().openWishForItem(this, post, false);
		}
	}
}
