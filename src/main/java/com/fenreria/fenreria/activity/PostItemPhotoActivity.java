/*
 * Runs the photo step of posting an item: a portrait camera preview with Snap, Pick and Keep
 * buttons and four preview slots. onCreate loads the posting stored under the in-progress key and
 * copies its photo URLs and raw file paths into two lists. updateImages fills the slots from those
 * lists and checkImages enables the buttons from their counts. A snap goes from captureImage
 * through the camera callbacks to a background CameraImageProcessor, which saves and rescales the
 * JPEG and hands its path back to handleImage on the UI thread. The surface callbacks open,
 * refresh and release the one Camera, and Keep writes the lists back to the posting.
 */
package com.fenreria.fenreria.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.ImageProcessedEvent;
import com.fenreria.fenreria.views.FullScreenImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles view clicks, long clicks and touches, the SurfaceHolder lifecycle and event-bus
 * deliveries, all on the UI thread; the overridden handleCropImage hook adds a local image to the
 * same lists.
 */
@SuppressWarnings( "deprecation")
public class PostItemPhotoActivity extends YDPhotoActivity implements View.OnClickListener, SurfaceHolder.Callback, 
View.OnLongClickListener {
    /**
     * Request code for the info screen; onActivityResult matches it so that an OK from that screen
     * also finishes this one with OK.
     */
    private static final int REQUEST_CODE_POST = 2164;
    
    /**
     * Boolean extra read when Keep is pressed; when true, the screen returns RESULT_OK to its
     * caller instead of opening the info screen.
     */
    public static final String INTENT_EXTRA_EDIT_PHOTO = "PostItemPhotoActivity.Edit";
    
    /**
     * Remote photo URLs copied from the posting; they always take the first preview slots, in list
     * order.
     */
    private List<String> itemImageUrls;
    /**
     * Local image file paths that fill the slots after the URLs; captured and cropped images are
     * appended here.
     */
    private List<String> itemImagesRaw;
    /**
     * The four slot container ids; a slot's index is its position in the combined sequence of URLs
     * followed by raw paths.
     */
    private int[] previews = { R.id.itemImage1, R.id.itemImage2, R.id.itemImage3, R.id.itemImage4 };
    /**
     * First unused slot index, set by updateImages; for example, two URLs and one raw path give 3.
     */
    private int nextPreviewId = 0;
    
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private View mShutterView;
    private MediaPlayer mShutterSound;
    private Animation mSnapAnimationA, mSnapAnimationB;
    private Animation mShutterAnimation;
    /**
     * Set true only by a successful refreshCamera and set false right after takePicture, so a
     * second tap before the preview restarts is ignored.
     */
    private boolean mCanTakePicture;
    
    EditablePosting item;
    /**
     * Key under which the DataStore holds the posting being edited.
     */
    String itemId = "InProgress";
    private View autofocusIndicator;
    /**
     * Captures taken but not yet processed; captureImage raises it, and handleImage or
     * notifyFailed lowers it, never below zero. It counts toward the four-photo limit and blocks
     * Keep while above zero.
     */
    private int numLoadingImages = 0;
    
    View snapPhoto, pickPhoto, keepPhoto;
    

    /**
     * Formats the message with its arguments through String.format and writes it at debug level
     * under the class name tag.
     */
    private static void Log( String msg, Object... args )
    {
        android.util.Log.d( "PostItemPhotoActivity", String.format( msg, args ) );
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this call stays
        // ahead of super.onCreate and setContentView.
        getWindow().requestFeature( Window.FEATURE_ACTION_BAR );
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        if ( bar != null )
            bar.hide();
        setContentView(R.layout.activity_post_photo);
        findViewById( R.id.backButton ).setOnClickListener( this );
        
        // Locks portrait; surfaceCreated sizes the preview by screen width and forces the preview
        // ratio below one, which fits this orientation.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        
        // The posting stored under itemId must be an EditablePosting or the cast throws. Copies of
        // its lists are edited here and are only written back when Keep is pressed.
        item = (EditablePosting) DataStore.getInstance().getPosting(itemId);
        
        itemImageUrls = new ArrayList<String>();
        itemImageUrls.addAll( item.getPhotoUrls() );
        
        itemImagesRaw = new ArrayList<String>();
        itemImagesRaw.addAll( item.getRawImages() );
        
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // Surface touches drive tap-to-focus in onTouch.
        mSurfaceView.setOnTouchListener( this );
        mSurfaceHolder = mSurfaceView.getHolder();
        
        // onTouch consumes every touch on the container and does nothing else with it.
        findViewById( R.id.container ).setOnTouchListener( this );
        
        autofocusIndicator = findViewById(R.id.autofocusIndicator);
        
        mShutterView = findViewById(R.id.shutter);
        // Shutter flash: fades from opaque to clear over 125 ms, and the listener keeps the view
        // visible only while the fade runs.
        mShutterAnimation = new AlphaAnimation( 1f, 0f );
        mShutterAnimation.setDuration( 125 );
        mShutterAnimation.setAnimationListener( new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart( Animation animation )
            {
                mShutterView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat( Animation animation )
            {
            }
            
            @Override
            public void onAnimationEnd( Animation animation )
            {
                mShutterView.setVisibility(View.INVISIBLE);
            }
        });
        
        // surfaceCreated opens the camera, surfaceChanged refreshes it, and surfaceDestroyed
        // releases it.
        mSurfaceHolder.addCallback(this);
        
        // The JPEG bytes go to a background thread, so writing and rescaling never block the UI
        // thread. The preview stops after a picture is taken, so refreshCamera restarts it and
        // clears mCanTakePicture's block.
        jpegCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                new Thread(new CameraImageProcessor(PostItemPhotoActivity.this, data)).start();
                refreshCamera();
            }
        };
        
        shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
                // Plays a click only when the notification volume is not zero. The player is
                // created once on the first audible shot and reused until onDestroy; if creation
                // gives null, nothing plays and the next shot tries again.
                AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                int volume = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (volume != 0) {
                    if (mShutterSound == null) {
                        mShutterSound = MediaPlayer.create(PostItemPhotoActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                    }
                    if (mShutterSound != null) {
                        mShutterSound.start();
                    }
                }
            }
        };
        
        // autoFocus needs a callback object, but the focus result is not used.
        autoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus( boolean success, Camera camera )
            {
            }
        };

        snapPhoto = findViewById( R.id.snapPhoto );
        pickPhoto = findViewById( R.id.pickPhoto );
        keepPhoto = findViewById( R.id.keepPhotos );
        snapPhoto.setOnClickListener( this );
        pickPhoto.setOnClickListener( this );
        keepPhoto.setOnClickListener( this );
        
        // Snap button press effect: shrinks to 75% about its centre in 75 ms, then A's end
        // listener starts B, which grows it back to full size over 125 ms.
        mSnapAnimationA = new ScaleAnimation( 1f, .75f, 1f, .75f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
        mSnapAnimationA.setDuration( 75 );
        mSnapAnimationA.setAnimationListener( new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart( Animation animation )
            {
            }
            
            @Override
            public void onAnimationRepeat( Animation animation )
            {
            }
            
            @Override
            public void onAnimationEnd( Animation animation )
            {
                snapPhoto.startAnimation( mSnapAnimationB );
            }
        });
        
        mSnapAnimationB = new ScaleAnimation( .75f, 1f, .75f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
        mSnapAnimationB.setDuration( 125 );
        mSnapAnimationB.setAnimationListener( new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart( Animation animation )
            {
            }
            
            @Override
            public void onAnimationRepeat( Animation animation )
            {
            }
            
            @Override
            public void onAnimationEnd( Animation animation )
            {
            }
        });
        
        // Every slot gets a long-click listener; clicks on a slot are only enabled after a long
        // press, in onLongClick.
        for ( int i : previews )
        {
            View view = findViewById( i );
            view.setOnLongClickListener( this );
        }
        // updateImages must run first, because checkImages reads the nextPreviewId it sets.
        updateImages();
        checkImages();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The bus delivers to this screen only between onResume and onPause, matching the
        // unregister in onPause.
        EventManager.getInstance().registerForUpdates(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the shutter player created in the shutter callback; nulling it lets a later shot
        // create a new one.
        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }
    }
    
    /**
     * Fills the slots: URLs first, loaded asynchronously with a spinner, then raw paths decoded
     * directly, and every remaining slot hidden and disabled. For example, one URL and two raw
     * paths give slot 0 from the URL, slots 1 and 2 from files, slot 3 hidden and nextPreviewId 3.
     */
    private void updateImages() {
        int i, j;
        for ( i = 0; i < itemImageUrls.size(); i++ )
        {
            final String url = itemImageUrls.get( i );
            int id = previews[ i ];
            final View container = findViewById( id );
            container.setEnabled( true );
            // Clearing the click listener and hiding the edit button undo any earlier long press,
            // so every slot again needs a long press before a click opens it.
            container.setOnClickListener( null );
            container.findViewById( R.id.editImage ).setVisibility( View.GONE );
            final ImageView iv = (ImageView) container.findViewById( R.id.itemImage );
            final ProgressBar prog = (ProgressBar) container.findViewById( R.id.progress );
            // The slot is disabled while its image loads and enabled again when the load ends,
            // whether it failed or completed.
            ImageLoader.getInstance().displayImage( url, iv, ImageUtils.getDefaultItemImageOptions( this ), new SimpleImageLoadingListener() {
                
                @Override
                public void onLoadingStarted( String imageUri, View view )
                {
                    container.setEnabled( false );
                    prog.setVisibility( View.VISIBLE );
                }
                
                @Override
                public void onLoadingFailed( String imageUri, View view, FailReason failReason )
                {
                    container.setEnabled( true );
                    iv.setImageResource( R.drawable.failed_image_load );
                    prog.setVisibility( View.GONE );
                }
                
                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
                {
                    container.setEnabled( true );
                    iv.setImageBitmap( loadedImage );
                    prog.setVisibility( View.GONE );
                }
            });

        }
        
        for ( j = 0; j < itemImagesRaw.size(); j++ )
        {
            // After the URL loop, i equals the URL count, so raw images continue in the slots
            // after the last URL.
            int id = previews[ i + j ];
            View container = findViewById( id );
            container.setEnabled( true );
            container.setOnClickListener( null );
            container.findViewById( R.id.editImage ).setVisibility( View.GONE );
            ImageView iv = (ImageView) container.findViewById( R.id.itemImage );
            // The file is decoded on the UI thread. The view is made visible again because an
            // emptied slot hides its ImageView.
            iv.setImageBitmap( BitmapFactoryInstrumentation.decodeFile( itemImagesRaw.get( j ) ) );
            iv.setVisibility( View.VISIBLE );
        }
        
        // i plus j is the total number of filled slots.
        nextPreviewId = i + j;
        // Unused slots are disabled and their image and spinner hidden, so a long press on an
        // empty slot does nothing.
        for ( int k = nextPreviewId; k < previews.length; k++ )
        {
            View container = findViewById( previews[ k ] );
            container.setEnabled( false );
            container.setOnClickListener( null );
            container.findViewById( R.id.editImage ).setVisibility( View.GONE );
            ImageView iv = (ImageView) container.findViewById( R.id.itemImage );
            iv.setVisibility( View.INVISIBLE );
            View progBar = container.findViewById( R.id.progress );
            progBar.setVisibility( View.GONE );
        }
    }
    
    private void checkImages() {
        // Counts URL, raw and still-processing images; Keep needs at least one photo, and Snap and
        // Pick are disabled at four to match the four preview slots.
        int totalPictures = Math.max( itemImageUrls.size() + itemImagesRaw.size(),nextPreviewId ) + numLoadingImages;
        // For example, two URLs, one raw path and one capture in progress give four: Snap and Pick
        // are disabled and Keep stays enabled.
        boolean canProgress = totalPictures > 0;
        boolean canTakePictures = totalPictures < 4;
        
        snapPhoto.setEnabled( canTakePictures );
        snapPhoto.setAlpha( canTakePictures ? 1f : .5f );
        
        pickPhoto.setEnabled( canTakePictures );
        pickPhoto.setAlpha( canTakePictures ? 1f : .5f );
        
        keepPhoto.setEnabled( canProgress );
        keepPhoto.setAlpha( canProgress ? 1f : .5f );
    }
    
    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
        case R.id.keepPhotos:
        {
            // Keep is refused while captures are still processing, so the lists written to the
            // posting include them.
            if ( numLoadingImages > 0 )
            {
                Toast.makeText( this, R.string.post_photo_wait, Toast.LENGTH_LONG ).show();
            }
            else
            {
                boolean fromEdit = getIntent().getBooleanExtra( INTENT_EXTRA_EDIT_PHOTO, false );
                item.setPhotoUrls( itemImageUrls );
                item.setRawImages( itemImagesRaw );
                
                // When opened to edit photos, this returns RESULT_OK to the caller instead of
                // opening the info screen. Otherwise this screen stays to pass the info screen's
                // result on to its own caller (REQUEST_CODE_POST).
                if ( fromEdit )
                {
                    setResult( RESULT_OK );
                    finish();
                }
                else
                {
                    Intent i = new Intent( this, PostItemInfoActivity.class);
                    startActivityForResult(i, REQUEST_CODE_POST);
                }
            }
            break;
        }
        case R.id.pickPhoto:
        {
            openPickImage( false );
            break;
        }
        case R.id.snapPhoto:
        {
            try
            {
                // An IOException from captureImage is reported through handleError with its
                // localized message.
                captureImage();
            }
            catch ( IOException e )
            {
                handleError( e.getLocalizedMessage() );
            }
            break;
        }
        case R.id.itemImage4:
        case R.id.itemImage3:
        case R.id.itemImage2:
        case R.id.itemImage1:
        {
            // The slot index is the clicked id's position in the array, so itemImage3 gives 2.
            // Indexes below the URL count load that URL; others map to raw path index minus URL
            // count, so with one URL, slot 2 shows raw path 1.
            FullScreenImage iv = new FullScreenImage( this );
            int position = 0;
            int[] ids = {
                R.id.itemImage1,
                R.id.itemImage2,
                R.id.itemImage3,
                R.id.itemImage4
            };
            for ( int i = 0, n = ids.length; i < n; i++ )
            {
                if ( ids[ i ] == v.getId() )
                    break;
                position++;
            }
            final int index = position;
            if ( index < itemImageUrls.size() )
            {
                String url = itemImageUrls.get( index );
                ImageLoader.getInstance().displayImage( url, iv, ImageUtils.getDefaultItemImageOptions( this ), ImageUtils.getItemImageLoadingListener( this ) );
            }
            else
            {
                iv.setImageBitmap( BitmapFactoryInstrumentation.decodeFile( itemImagesRaw.get( index - itemImageUrls.size() ) ) );
            }
            
    
            AlertDialog.Builder adb = new AlertDialog.Builder( this )
            .setMessage( R.string.post_photo_delete )
            .setPositiveButton( R.string.button_yes, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // The same index rule picks the list to remove from; updateImages then moves
                    // later images down one slot and checkImages re-enables Snap and Pick if the
                    // total drops under four.
                    if ( index < itemImageUrls.size() )
                        itemImageUrls.remove( index );
                    else
                        itemImagesRaw.remove( index - itemImageUrls.size() );
                    
                    dialog.dismiss();
                    updateImages();
                    checkImages();
                }
            } )
            .setNegativeButton( R.string.button_no, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                }
            } )
            .setView( iv );
            
            AlertDialog deleteDialog = adb.create();
            deleteDialog.show();
            break;
        }
        case R.id.backButton:
        {
            onBackPressed();
            break;
        }
        }
    }
    
    @Override
    public boolean onLongClick( View v )
    {
        // Only the long-pressed slot becomes clickable, and its click then opens the
        // view-and-delete dialog in onClick.
        int clickedId = v.getId();
        for ( int id : previews )
        {
            View preview = findViewById( id );
            View button = preview.findViewById( R.id.editImage );
            boolean wasClicked = id == clickedId;
            // only the long-pressed preview shows its edit button and becomes clickable
            button.setVisibility( wasClicked ? View.VISIBLE : View.GONE );
            preview.setOnClickListener( wasClicked ? this : null );
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        switch ( requestCode )
        {
        case REQUEST_CODE_POST:
        {
            // Any other result from the info screen leaves this screen open, with its lists as
            // they were.
            if ( RESULT_OK == resultCode )
            {
                setResult( RESULT_OK );
                finish();
            }
            break;
        }
        default:
        {
            break;
        }
        }
    }

    @Override
    protected void handleCropImage( Uri imageUri )
    {
        // The image is only added if it decodes to a bitmap; it doesn't touch numLoadingImages,
        // since it never went through captureImage.
        Bitmap bmp = ImageUtils.getBitmap( imageUri, this );
        if ( bmp == null )
        {
            handleError( "An error occurred while processing your photo." );
        }
        else
        {
            ImageUtils.unRotateImage( imageUri, this );
            itemImagesRaw.add( imageUri.getPath() );
            updateImages();
            checkImages();
        }
    }

    
    private Camera.ShutterCallback shutterCallback;
    private Camera.PictureCallback jpegCallback;
    private Camera.AutoFocusCallback autoFocusCallback;
    private Camera camera;
    
    /**
     * Shots are taken only once a preview refresh has succeeded. The counter goes up before
     * processing starts, so checkImages counts the shot at once: with three images present, one
     * snap disables Snap and Pick.
     */
    public void captureImage() throws IOException {
        if ( mCanTakePicture )
        {
            mShutterView.startAnimation( mShutterAnimation );
            snapPhoto.startAnimation( mSnapAnimationA );
            // No raw callback is given; only the shutter and JPEG callbacks run.
            camera.takePicture( shutterCallback, null, jpegCallback );
            mCanTakePicture = false;
            numLoadingImages++;
            checkImages();
        }
    }
    
    /**
     * Restarts the preview after a shot or a surface change and sets continuous-picture focus
     * again. mCanTakePicture becomes true only if every step up to parameter setting succeeds;
     * otherwise it keeps its old value, which is false after a shot.
     */
    public void refreshCamera() {
        if (mSurfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes

        try {
            // Stopping a preview that is not running may throw, and that is ignored so the restart
            // can go on.
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            camera.setPreviewDisplay(mSurfaceHolder);
            camera.startPreview();
            // Cancels any tap-to-focus and returns to continuous-picture focus; this mode is set
            // without checking the supported list, so a rejected setParameters is ignored.
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            try {
                camera.setParameters(params);
            } catch (Exception error) {
            }
            mCanTakePicture = true;
        } catch (Exception e) {
        }
    }
    
    /**
     * Computes the display rotation for the camera from the sensor orientation and the screen
     * rotation. For example, a back sensor at 90 with ROTATION_0 gives (90 - 0 + 360) % 360 = 90;
     * a front sensor at 270 gives 270, then (360 - 270) % 360 = 90. Any exception falls back to
     * 90, and surfaceCreated uses the result for setRotation.
     */
    private int setCameraDisplayOrientation(Camera theCam) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        int result = 90;
        try
        {
            // Reads the info of the first back-facing camera, the same one Camera.open() opens
            // with no argument.
            android.hardware.Camera.getCameraInfo(getBackFacingCameraId(),info);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                // compensate for the front camera's mirroring
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
            theCam.setDisplayOrientation(result);
        }
        catch (Exception e)
        {
            result = 90;
        }
        return result;
    }

    /**
     * Returns the index of the first back-facing camera, or -1 when the device has none.
     */
    private int getBackFacingCameraId()
    {
        // Find the total number of cameras available
        int numberOfCameras = Camera.getNumberOfCameras();

        // Find the ID of the back-facing ("default") camera
        int backFacingCameraId = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backFacingCameraId = i;
                break;
            }
        }
        
        return backFacingCameraId;

    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // surfaceChanged always follows surfaceCreated at least once, so this is where the first
        // refresh sets mCanTakePicture; surfaceCreated starts the preview but never sets it.
        refreshCamera();
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        int rotation;
        try {
            // If opening fails, camera stays null and the method returns. refreshCamera's catch
            // blocks then swallow the null-camera errors, so mCanTakePicture stays false and Snap
            // does nothing.
            camera = Camera.open();
            rotation = setCameraDisplayOrientation( camera );

        } catch (RuntimeException e) {
            // check for exceptions
            System.err.println(e);
            return;
        }
        Camera.Parameters param;
        param = camera.getParameters();
        
        DisplayMetrics met = getResources().getDisplayMetrics();
        int width = met.widthPixels;
        int height = met.heightPixels;
        
        List<Camera.Size> supportedPictureSizes = param.getSupportedPictureSizes();
        // The picture size is the largest supported size that fits the screen in either
        // orientation, and the preview size is the largest that fits that picture size. For
        // example, on a 1080x1920 screen, 3264x2448 is skipped and 1920x1080 is chosen over
        // 1280x720.
        Camera.Size picSize = getOptimalPreviewSize( supportedPictureSizes, width, height );
        
        List<Camera.Size> supportedPreviewSizes = param.getSupportedPreviewSizes();
        Camera.Size previewSize = getOptimalPreviewSize( supportedPreviewSizes, picSize.width, picSize.height );
        
        param.set( "orientation", "portrait" );
        param.setPreviewSize( previewSize.width, previewSize.height );
        param.setPictureSize( picSize.width, picSize.height );
        // Applies the rotation computed above so captured JPEGs match the displayed orientation.
        param.setRotation( rotation );

        List<String> flashModes = param.getSupportedFlashModes();
        // Flash and focus modes are set only when the device lists them; either list may be null.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
            param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        List<String> focusModes = param.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            param.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );

        // modifying the parameters
        camera.setParameters(param);

        // The preview ratio is turned to short side over long side to compare with the portrait
        // screen ratio. If they differ, the surface keeps the screen width and gets height = width
        // / ratio: a 1080x1920 screen with a 1280x960 preview gives 0.75 and a 1440-pixel-high
        // surface.
        float screenRatio = (float) met.widthPixels / (float) met.heightPixels;
        float aspectRatio = (float) previewSize.width / (float) previewSize.height;
        if (aspectRatio > 1) aspectRatio = 1 / aspectRatio;
        
        if (screenRatio != aspectRatio) {
            int targetWidth = met.widthPixels;
            int targetHeight = (int) (targetWidth / aspectRatio);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(targetWidth,targetHeight);
            mSurfaceView.setLayoutParams(lp);
        }
        // start the camera preview
        try {
            camera.setPreviewDisplay(mSurfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            System.err.println(e);
            return;
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is null when surfaceCreated failed to open it, so there is nothing to stop or
        // release.
        if (camera == null)
            return;
        // Disconnect the camera from the Surface Holder and stop it
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Returns the largest-area size whose short and long sides both fit within the given
     * dimensions, in either orientation; null when the list is null or no size fits.
     */
    private Camera.Size getOptimalPreviewSize( List<Camera.Size> sizes, int w, int h )
    {
        if ( sizes == null )
            return null;
        
        Camera.Size optimalSize = null;
        
        int shortDim = Math.min( w, h );
        int longDim = Math.max( w, h );
        
        for ( Camera.Size size : sizes )
        {
            int min = Math.min( size.width, size.height );
            int max = Math.max( size.width, size.height );
            
            if ( min > shortDim || max > longDim )
                continue;
            
            if ( optimalSize == null )
                optimalSize = size;
            else
            {
                int resultArea = optimalSize.width * optimalSize.height;
                int newArea = size.width * size.height;
                
                // Only a strictly larger area replaces the current choice, so on a tie the earlier
                // size in the list wins.
                if ( newArea > resultArea )
                    optimalSize = size;
            }
        }
        return optimalSize;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        if ( v.getId() == R.id.container )
            return true;
        if ( v.getId() == R.id.surfaceView )
        {
            if ( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                // Tap-to-focus runs only with an open camera and fewer than four filled slots. It
                // switches to auto focus and triggers one focus pass; refreshCamera after the next
                // shot switches back to continuous focus.
                if ( camera != null && Math.max( itemImageUrls.size(), nextPreviewId ) < 4 )
                {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    try {
                        camera.setParameters(params);
                    } catch (Exception error) {
                    }
    
                    camera.autoFocus( autoFocusCallback );
                }
            }
            return true;
        }
        // Touches on any other view go to the base activity's handler.
        return super.onTouch( v, event );
    }

    /**
     * Reached through the bus while the screen is resumed, and directly on the UI thread from
     * CameraImageProcessor. Each call ends one pending capture, appends the processed file path
     * and refreshes the slots and buttons.
     */
    @Subscribe
    public void handleImage( ImageProcessedEvent event )
    {
        if ( numLoadingImages > 0 )
            numLoadingImages--;
        itemImagesRaw.add( event.getProcessedFilename() );
        updateImages();
        checkImages();
    }
    
    /**
     * Runs off the UI thread: writes the raw JPEG to a unique file, rescales it, rewrites the same
     * file, then reports success or failure back on the UI thread. It holds the activity as its
     * context, and the casts below rely on that.
     */
    private static class CameraImageProcessor implements Runnable
    {
        Context mContext;
        byte[] mData;
        
        public CameraImageProcessor( Context context, byte[] data )
        {
            mContext = context;
            mData = data;
        }
        
        /**
         * Failure path: ends one pending capture and re-enables buttons without adding any image.
         */
        private void notifyFailed()
        {
            final PostItemPhotoActivity activity = (PostItemPhotoActivity) mContext;
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                    if ( activity.numLoadingImages > 0 )
                        activity.numLoadingImages--;
                    activity.checkImages();
                }
            });
        }
        
        @Override
        public void run()
        {
            // The raw camera bytes are saved first, because scaleImage reads the picture from a
            // file URI.
            File imageFile = ImageUtils.getUniqueImageFile();
            
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(imageFile);
                outStream.write(mData);
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyFailed();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    // This close runs only after the stream was opened, since a failed open is
                    // caught as FileNotFoundException before it.
                    outStream.close();
                } catch (IOException closeError) {
                }
                notifyFailed();
                return;
            }

            Bitmap bmp = null;
            try {
                // The scaled bitmap is recompressed as JPEG at quality 100 and written over the
                // same file, so the path sent to handleImage points at the scaled image.
                bmp = ImageUtils.scaleImage( FenreriaApp.getAppContext(), Uri.fromFile( imageFile ) );
                
                // Convert to byte array to make a new file
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                mData = baos.toByteArray();
                baos.close();
                
                outStream = new FileOutputStream(imageFile);
                outStream.write(mData);
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    outStream.close();
                } catch (IOException closeError) {
                }
                // A null bitmap marks the failure and sends the run to notifyFailed below.
                bmp = null;
            }
            // The event is handed to the screen only when scaling produced a bitmap and it was
            // written. It goes straight to the UI thread, so a photo that ends while the screen is
            // paused is not lost.
            if ( bmp != null )
            {
                final PostItemPhotoActivity activity = (PostItemPhotoActivity) mContext;
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run()
                    {
                        activity.handleImage( new ImageProcessedEvent( imageFile.getPath() ) );
                    }
                });
            }
            else
            {
                notifyFailed();
            }
        }
    }
}
