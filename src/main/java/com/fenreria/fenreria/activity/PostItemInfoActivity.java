/*
 * Lets the user fill in and publish the posting stored in DataStore under "InProgress": title,
 * description, photos, category, brand, size, condition, price, delivery options and location.
 * Picker screens are opened with startActivityForResult, and onActivityResult stores their results
 * in the EditablePosting and refreshes the matching view. Photos go to Cloudinary on a chain of
 * background threads, and location comes from LocationManager plus a ReverseGeocoderTask.
 * Controller results arrive through the ApiListener callbacks, and bus events arrive through the
 * @Subscribe methods only between onStart and onStop. giveItem checks the fields in a fixed order
 * and then creates or updates the posting, while Back on a new item saves it as a draft.
 */
package com.fenreria.fenreria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudinary.Cloudinary;
import com.cloudinary.android.Utils;
import com.cloudinary.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.model.Condition;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.ShippingSize;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.controllers.DraftController;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.ReverseGeocoderTask;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.GeocodeLookupEvent;
import com.fenreria.fenreria.utility.events.ImageUploadedEvent;
import com.fenreria.fenreria.utility.events.PostingAvailableEvent;
import com.fenreria.fenreria.utility.events.PostingCreatedEvent;
import com.fenreria.fenreria.utility.events.PostingEditedEvent;
import com.fenreria.fenreria.utility.events.StoreUpdatedEvent;
import com.fenreria.fenreria.views.PriceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class PostItemInfoActivity extends YDActivity implements View.OnClickListener, ApiListener
{
    private static final String LOG_TAG = "Info";
    /**
     * Key under which DataStore holds the posting this screen edits; onCreate shows a toast and
     * finishes at once if nothing is stored under it.
     */
    String itemId = "InProgress";

    /**
     * The item that every setup method reads and that every picker result, text watcher and toggle
     * writes; it is also handed to the uploader thread, which appends photo URLs to it and trims
     * its raw image list.
     */
    EditablePosting mItem;
    /**
     * Controller looked up for mItem. Its state (in use, given by the current user, available)
     * picks the button label, hides Save Draft and chooses between create and update.
     */
    PostingController mController;

    /**
     * Request codes only need to be distinct from each other, from REQUEST_ENABLE_LOCATION_SVCS
     * and from YDNavController.REQUEST_REGISTER and the literal code 2 handled in onActivityResult.
     */
    private static final int REQUEST_SET_CATEGORY = 1239;
    private static final int REQUEST_SET_CONDITION = 6498;
    private static final int REQUEST_SET_PRICE = 2168;
    private static final int REQUEST_SET_PICTURES = 8793;
    private static final int REQUEST_SET_BRAND = 4435;
    private static final int REQUEST_SET_SIZE = 3515;

    PriceView itemPrice;
    TextView itemCategory;
    TextView itemCondition;
    TextView priceLabel;
    TextView itemBrand;
    TextView itemLocation;
    TextView itemSize;
    View brandButton;
    EditText editTitle;
    EditText editDetails;
    /**
     * Latest uploader thread. Each new one joins the one before it, and giveItem refuses to post
     * while this one is still alive.
     */
    Thread mUploaderThread;
    Switch shipping;
    Switch pickup;
    /**
     * Sale price as ItemPriceActivity returns it; zero or less means no price has been chosen,
     * which setupPrice shows as the label and giveItem rejects.
     */
    int yrdPrice;
    View sizeButton;

    /**
     * Debug log helper that runs msg through String.format with fmt, so msg must be a valid format
     * string for the arguments given.
     */
    private static void Log(String msg, Object... fmt)
    {
        Log.d(LOG_TAG, String.format(msg, fmt));
    }

    // Activity overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_info);

        DataStore d = DataStore.getInstance();
        // The cast assumes the stored posting is an EditablePosting; a null result means nothing
        // is in progress, so the screen closes before any view is wired.
        mItem = (EditablePosting) d.getPosting(itemId);
        if (mItem == null)
        {
            Toast.makeText(this, "No item found!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mController = (PostingController) BaseController.getControllerForModel(mItem);
        // Registering routes onUpdateStarted and onUpdateComplete from this controller to the
        // screen; onDestroy undoes it.
        mController.registerListener(this);

        itemLocation = (TextView) findViewById(R.id.location);
        editTitle = (EditText) findViewById(R.id.itemTitle);
        // The title length limit comes from the taxonomy; a value of 0 or less falls back to 40
        // characters, so a limit of 0 never blocks typing.
        int max = TaxonomyManager.getInstance().getMaxItemTitleLength();
        if (max <= 0)
        {
            max = 40;
        }
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(max);
        editTitle.setFilters(filterArray);
        editDetails = (EditText) findViewById(R.id.itemDescription);
        editDetails.setSingleLine(false);
        itemSize = (TextView) findViewById(R.id.sizeLabel);
        itemBrand = (TextView) findViewById(R.id.brandLabel);
        itemCategory = (TextView) findViewById(R.id.categoryLabel);
        itemCondition = (TextView) findViewById(R.id.conditionLabel);
        itemPrice = (PriceView) findViewById(R.id.itemPrice);
        priceLabel = (TextView) findViewById(R.id.priceLabel);
        brandButton = findViewById(R.id.brandButton);
        brandButton.setOnClickListener(this);
        sizeButton = findViewById(R.id.sizeButton);
        sizeButton.setOnClickListener(this);

        shipping = (Switch) findViewById(R.id.shipSwitch);
        pickup = (Switch) findViewById(R.id.pickupSwitch);

        // The price is copied out of the item once here. From then on yrdPrice is what the screen
        // shows, validates and passes to makeAvailable, and onActivityResult updates both copies
        // together.
        yrdPrice = mItem.getSalePrice();

        setupItemView();

        findViewById(R.id.categoryButton).setOnClickListener(this);
        findViewById(R.id.conditionButton).setOnClickListener(this);
        findViewById(R.id.priceButton).setOnClickListener(this);
        findViewById(R.id.shipButton).setOnClickListener(this);
        findViewById(R.id.pickupButton).setOnClickListener(this);

        Button give = (Button) findViewById(R.id.giveButton);
        give.setOnClickListener(this);

        // An item in use always shows the give label; otherwise the label reads update when the
        // current user already gives this item.
        if (mController.isInUse())
        {
            give.setText(R.string.button_give);
        }
        else
        {
            give.setText(mController.isGivenByCurrentUser() ? R.string.button_update : R.string.button_give);
        }

        findViewById(R.id.giveButton).setOnClickListener(this);

        findViewById(R.id.saveDraft).setOnClickListener(this);

        findViewById(R.id.itemImage1).setOnClickListener(this);
        findViewById(R.id.itemImage2).setOnClickListener(this);
        findViewById(R.id.itemImage3).setOnClickListener(this);
        findViewById(R.id.itemImage4).setOnClickListener(this);
    }

    @Override
    public void onBackPressed()
    {
        // Items in use or already given by the current user leave directly. Any other item is
        // saved as a draft first, and because saveDraft returns true the back press then always
        // proceeds.
        if (mController.isInUse() || mController.isGivenByCurrentUser() || saveDraft())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registering here and unregistering in onStop means the @Subscribe handlers below, such
        // as geocode and upload events, are not delivered while the screen is stopped.
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // mController is null when onCreate returned early because no item was found, so it is
        // checked before unregistering.
        if (mController != null)
        {
            mController.unregisterListener(this);
        }
        // Removes the listener from setupLocation so it gets no updates after the screen is gone;
        // the listener also removes itself after its first fix.
        if (mLocationListener != null)
        {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    private void setupItemView()
    {
        // The text is set before the watcher is added, so loading the stored title does not write
        // it straight back. After that each edit stores the trimmed text in mItem; for example,
        // typing " Lamp " stores "Lamp".
        editTitle.setText(mItem.getTitle());
        editTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mItem.setTitle(s.toString().trim());
            }
        });
        editDetails.setText(mItem.getDescription());
        editDetails.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mItem.setDescription(s.toString().trim());
            }
        });

        // setupPhotos also starts an uploader thread, so each call here begins an upload pass.
        // setupBrand and setupSize depend on the subdepartment already stored on the item.
        setupPhotos();
        setupCategory();
        setupBrand();
        setupSize();
        setupCondition();
        setupDelivery();
        setupPrice();
        setupLocation();

        // Save Draft is offered only for items that are neither in use nor already given by the
        // current user, the same case in which onBackPressed saves a draft.
        findViewById(R.id.saveDraft).setVisibility((mController.isInUse() || mController.isGivenByCurrentUser()) ? View.GONE : View.VISIBLE);
    }

    private void setupPhotos()
    {
        // A new uploader thread starts on every call, including each return from the photo screen.
        // It waits for the one before it to end, so no image is uploaded twice.
        mUploaderThread = new Thread(new CloudinaryUploader(mItem, mUploaderThread));
        mUploaderThread.start();

        // Uploaded photo URLs fill the slots first and local raw images follow. For example, with
        // 2 URLs and 1 raw image, image1 and image2 load from the URLs, image3 decodes the file
        // and image4 is hidden.
        int[] ids = new int[] { R.id.image1, R.id.image2, R.id.image3, R.id.image4 };
        int i = 0;
        List<String> photoUrls = mItem.getPhotoUrls();
        for (; i < photoUrls.size(); i++)
        {
            ImageView iv = (ImageView) findViewById(ids[i]);
            iv.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(photoUrls.get(i), iv, ImageUtils.getDefaultItemImageOptions(this));
        }
        int j = 0;
        List<String> images = mItem.getRawImages();
        for (; j < images.size(); j++)
        {
            ImageView iv = (ImageView) findViewById(ids[i + j]);
            iv.setVisibility(View.VISIBLE);
            iv.setImageBitmap(BitmapFactory.decodeFile(images.get(j)));
        }
        // Slots past the last photo are made INVISIBLE rather than GONE, so they keep their space
        // in the layout.
        for (int k = i + j; k < 4; k++)
        {
            View v = findViewById(ids[k]);
            v.setVisibility(View.INVISIBLE);
        }
    }

    private void setupCategory()
    {
        // The subdepartment tag decides the category shown; a tag with no matching Store,
        // including none set yet, shows the select prompt in grey.
        Store subDepartment = TaxonomyManager.getInstance().getDepartmentByTag(mItem.getSubdepartment());
        itemCategory.setText(
                subDepartment == null ? getResources().getString(R.string.post_info_select) : subDepartment.getDisplay());
        itemCategory.setTextColor(
                getResources().getColor(subDepartment == null ? R.color.grey_text : R.color.default_text));
    }

    private void setupBrand()
    {
        boolean displayBrand = false;
        Store subDepartment = TaxonomyManager.getInstance().getDepartmentByTag(mItem.getSubdepartment());
        if (subDepartment != null)
        {
            // Brand is offered only for subdepartments marked branded; with no known subdepartment
            // the button is hidden.
            displayBrand = subDepartment.isBranded();
        }

        brandButton.setVisibility(displayBrand ? View.VISIBLE : View.GONE);
        String brand = mItem.getBrand();
        // A blank brand is still set as the text but drawn in grey.
        itemBrand.setText(brand);
        itemBrand.setTextColor(getResources()
                .getColor(StringUtils.isNotBlank(brand) ? R.color.default_text : R.color.grey_text));
    }

    private void setupSize()
    {
        boolean displaySize = false;
        Store subDepartment = TaxonomyManager.getInstance().getDepartmentByTag(mItem.getSubdepartment());
        if (subDepartment != null)
        {
            // Size is offered only for sized subdepartments, with the same grey styling as brand
            // when blank.
            displaySize = subDepartment.isSized();
        }

        sizeButton.setVisibility(displaySize ? View.VISIBLE : View.GONE);
        String size = mItem.getStructuredSize();
        itemSize.setText(size);
        itemSize.setTextColor(getResources()
                .getColor(StringUtils.isNotBlank(size) ? R.color.default_text : R.color.grey_text));
    }

    private void setupCondition()
    {
        // getCondition is called on directly; a condition whose plaintext is blank shows the
        // select prompt in grey.
        String con = mItem.getCondition().getAsPlaintext(this);
        itemCondition.setText(StringUtils.isBlank(con) ? getResources().getString(R.string.post_info_select) : con);
        itemCondition.setTextColor(
                getResources().getColor(StringUtils.isBlank(con) ? R.color.grey_text : R.color.default_text));
    }

    private void setupDelivery()
    {
        // The switches only display the controller's view of the fulfillment options. The
        // shipButton and pickupButton clicks change the item and then call this again.
        shipping.setChecked(mController.canBeShipped());
        pickup.setChecked(mController.canBePickedUp());
    }

    private void setupPrice()
    {
        // A price of 0 or less hides the PriceView and shows the label instead; a price of 15 is
        // set on the PriceView and the label is hidden.
        if (yrdPrice <= 0)
        {
            itemPrice.setVisibility(View.GONE);
            priceLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            itemPrice.setValue(yrdPrice);
            itemPrice.setVisibility(View.VISIBLE);
            priceLabel.setVisibility(View.GONE);
        }
        // The whiteout view and both text colours are reset on every call, whatever the price.
        findViewById(R.id.itemPriceWhiteout).setVisibility(View.GONE);
        itemPrice.setTextColor(getResources().getColor(R.color.default_text));
        priceLabel.setTextColor(getResources().getColor(R.color.default_text));
    }

    /**
     * Location state shared by setupLocation, its listener, onLocation and giveItem.
     * isSearchingForLocation stays true until a fix is known, isGeocodingLocation stays true until
     * onLocation accepts a label, and giveItem makes a new item wait while either is set.
     */
    private static final int REQUEST_ENABLE_LOCATION_SVCS = 5823;
    Location currentBestLocation;
    boolean isSearchingForLocation = false;
    boolean isGeocodingLocation = false;
    /**
     * Uploads still pending for the post. onImageUploaded decrements it, and giveItem defers
     * posting while it is above zero by setting isWaitingForImageUploadToPost.
     */
    int imageUploadCount = 0;
    boolean isWaitingForImageUploadToPost = false;
    /**
     * Set when giveItem ran before the taxonomy had any departments; onStoreUpdated clears it and
     * retries the give.
     */
    boolean isWaitingForStoreToPost = false;
    /**
     * The listener currently registered with LocationManager, kept so it can be removed before a
     * replacement is registered and in onDestroy.
     */
    LocationListener mLocationListener;
    private void setupLocation()
    {
        final LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netEnabled = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both the GPS and network providers disabled no fix can be had, so the user is asked
        // to open location settings.
        if (!gpsEnabled && !netEnabled)
        {
            handleNoLocation();
        }
        else
        {
            isSearchingForLocation = true;
            // GPS's last fix is preferred when GPS is enabled. A cached fix is geocoded at once so
            // a label can appear early, while live updates are still requested below.
            currentBestLocation = mgr.getLastKnownLocation(gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
            if (currentBestLocation != null)
            {
                isSearchingForLocation = false;
                isGeocodingLocation = true;
                new ReverseGeocoderTask(PostItemInfoActivity.this).execute(currentBestLocation);
            }

            LocationListener listener = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    // The new fix replaces the stored one only if isBetterLocation says so, but
                    // the stored best fix is geocoded either way. The listener then removes
                    // itself, so only the first update from either provider is used.
                    if(isBetterLocation(location))
                    {
                        currentBestLocation = location;
                    }
                    isGeocodingLocation = true;
                    isSearchingForLocation = false;
                    new ReverseGeocoderTask(PostItemInfoActivity.this).execute(currentBestLocation);
                    mgr.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                }

                @Override
                public void onProviderEnabled(String provider)
                {
                }

                @Override
                public void onProviderDisabled(String provider)
                {
                }

                // Five seconds in milliseconds, the unit of Location.getTime; a fix further apart
                // than this counts as significantly newer or older.
                static final int DELTA = 5000;
                protected boolean isBetterLocation(Location location)
                {
                    if (currentBestLocation == null)
                    {
                        return true;
                    }

                    // A fix more than 5000 ms newer always wins and one more than 5000 ms older
                    // always loses, before accuracy is looked at; for example, a fix 6000 ms newer
                    // is accepted even if it is far less accurate.
                    long timeDelta = location.getTime() - currentBestLocation.getTime();
                    boolean isSignificantlyNewer = timeDelta > DELTA;
                    boolean isSignificantlyOlder = timeDelta < -DELTA;
                    boolean isNewer = timeDelta > 0;

                    if (isSignificantlyNewer)
                    {
                        return true;
                    }
                    else if(isSignificantlyOlder)
                    {
                        return false;
                    }

                    // getAccuracy is a radius in metres, so a larger value is less accurate. The
                    // difference is cut to int, so 30.0 against 30.7 gives 0 and counts as neither
                    // more nor less accurate.
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                    // A fix is accepted when more accurate, otherwise when newer and not less
                    // accurate, otherwise when newer, at most 200 m less accurate and from the
                    // same provider. For example, a fix 3000 ms newer with accuracy 50 against 30
                    // gives a delta of 20 and is accepted only from the same provider.
                    return isMoreAccurate ? true :
                            (isNewer && !isLessAccurate ? true :
                                    (isNewer && !isSignificantlyLessAccurate && isFromSameProvider ? true : false));
                }

                private boolean isSameProvider(String provider1, String provider2)
                {
                    // Null-safe comparison: two null providers count as the same.
                    return provider1 == null ? provider2 == null : provider1.equals(provider2);
                }
            };
            // An earlier listener, for example from a call before the user returned from location
            // settings, is removed first so it does not keep running beside the new one.
            if (mLocationListener != null)
            {
                mgr.removeUpdates(mLocationListener);
            }
            mLocationListener = listener;
            if (gpsEnabled)
            {
                // Both enabled providers get the same listener with no minimum time or distance,
                // so whichever delivers first decides the fix.
                mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            }
            if (netEnabled)
            {
                mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each picker result is written into mItem and refreshes only the views it affects; a
        // result other than RESULT_OK leaves the item unchanged.
        if (REQUEST_SET_CONDITION == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                mItem.setCondition(Condition.fromString(data.getStringExtra("ItemConditionActivity.Select")));
                setupCondition();
            }
        }
        else if (REQUEST_SET_PRICE == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                yrdPrice = data.getIntExtra("ItemPriceActivity.Select", 0);
                mItem.setSalePrice(yrdPrice);
                setupPrice();
            }
        }
        else if (REQUEST_SET_CATEGORY == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // A new category clears size, size type and brand, whose choices depend on the
                // subdepartment. It then refreshes all three views, since the brand and size
                // buttons may appear or disappear.
                mItem.setDepartment(data.getStringExtra("ItemCategoryActivity.Select"));
                mItem.setSubdepartment(data.getStringExtra("ItemCategoryActivity.SelectSub"));
                mItem.setStructuredSize(null);
                mItem.setSizeType(null);
                mItem.setBrand(null);
                setupCategory();
                setupBrand();
                setupSize();
            }
        }
        else if (REQUEST_SET_PICTURES == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // Redraws the photo slots from mItem and starts a new uploader for any raw images
                // now on the item.
                setupPhotos();
            }
        }
        else if (REQUEST_SET_BRAND == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                mItem.setBrand(data.getStringExtra("Brand"));
                setupBrand();
            }
        }
        else if (REQUEST_SET_SIZE == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                // SizeActivity fills out with the size type in slot 0 and the structured size in
                // slot 1.
                String[] out = new String[2];
                SizeActivity.getSelectedSize(data, out);
                mItem.setSizeType(out[0]);
                mItem.setStructuredSize(out[1]);
                setupSize();
            }
        }
        else if (REQUEST_ENABLE_LOCATION_SVCS == requestCode)
        {
            // Runs whatever the result code; setupLocation checks the providers again and shows
            // the no-location dialog if both are still off.
            setupLocation();
        }
        else if (YDNavController.REQUEST_REGISTER == requestCode)
        {
            // After a successful registration the give is retried, since giveItem sent the
            // anonymous user to register.
            if (Activity.RESULT_OK == resultCode)
            {
                giveItem();
            }
        }
        else if (2 == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                giveItem();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.categoryButton:
        {
            setItemCategory();
            break;
        }
        case R.id.brandButton:
        {
            setItemBrand();
            break;
        }
        case R.id.sizeButton:
        {
            setItemSize();
            break;
        }
        case R.id.conditionButton:
        {
            setItemCondition();
            break;
        }
        case R.id.giveButton:
        {
            giveItem();
            break;
        }
        case R.id.itemImage1:
        case R.id.itemImage2:
        case R.id.itemImage3:
        case R.id.itemImage4:
        {
            // The trimmed title and description are written into mItem before the photo screen
            // opens with the Edit flag set.
            String title = editTitle.getText().toString().trim();
            String desc = editDetails.getText().toString().trim();
            mItem.setTitle(title);
            mItem.setDescription(desc);
            Intent i = new Intent(this, PostItemPhotoActivity.class);
            i.putExtra("PostItemPhotoActivity.Edit", true);
            startActivityForResult(i, REQUEST_SET_PICTURES);
            break;
        }
        case R.id.priceButton:
        {
            setItemPrice();
            break;
        }
        case R.id.shipButton:
        {
            // Each delivery button toggles its method, removing it if present and adding it if
            // absent, then redraws the switches from the controller.
            List<FulfillmentMethod> options = mItem.getFulfillmentOptions();
            if (options.contains(FulfillmentMethod.Shipment))
            {
                mItem.removeFulfillmentOption(FulfillmentMethod.Shipment);
            }
            else
            {
                mItem.addFulfillmentOption(FulfillmentMethod.Shipment);
            }
            setupDelivery();
            break;
        }
        case R.id.pickupButton:
        {
            List<FulfillmentMethod> options = mItem.getFulfillmentOptions();
            if (options.contains(FulfillmentMethod.Pickup))
            {
                mItem.removeFulfillmentOption(FulfillmentMethod.Pickup);
            }
            else
            {
                mItem.addFulfillmentOption(FulfillmentMethod.Pickup);
            }
            setupDelivery();
            break;
        }
        case R.id.saveDraft:
        {
            // Saving a draft and closing skips every check in giveItem, so incomplete items can be
            // kept.
            saveDraft();
            finish();
            break;
        }
        default:
            break;
        }
    }

    private void setItemCategory()
    {
        // Each picker receives the current value so it can open with it selected; the reply comes
        // back through onActivityResult under the matching request code.
        Intent i = new Intent(this, ItemCategoryActivity.class);
        i.putExtra("ItemCategoryActivity.Current", mItem.getDepartment());
        i.putExtra("ItemCategoryActivity.CurrentSub", mItem.getSubdepartment());
        startActivityForResult(i, REQUEST_SET_CATEGORY);
    }

    private void setItemCondition()
    {
        Intent i = new Intent(this, ItemConditionActivity.class);
        i.putExtra("ItemConditionActivity.Current", mItem.getCondition().getText());
        startActivityForResult(i, REQUEST_SET_CONDITION);
    }

    private void setItemBrand()
    {
        Intent i = new Intent(this, BrandActivity.class);
        i.putExtra("Brand", mItem.getBrand());
        startActivityForResult(i, REQUEST_SET_BRAND);
    }

    private void setItemSize()
    {
        Intent i = new Intent(this, SizeActivity.class);
        i.putExtra("Subdepartment", mItem.getSubdepartment());
        // SizeActivity's helper puts the size type and structured size into the intent, the
        // counterpart of getSelectedSize on the way back.
        SizeActivity.setSelectedSizeIntent(mItem.getSizeType(), mItem.getStructuredSize(), i);
        startActivityForResult(i, REQUEST_SET_SIZE);
    }

    private void setItemPrice()
    {
        Intent i = new Intent(this, ItemPriceActivity.class);
        i.putExtra("ItemPriceActivity.Current", yrdPrice);
        startActivityForResult(i, REQUEST_SET_PRICE);
    }

    private void giveItem()
    {
        // Checks run in this order, and the first that fails stops the give with a toast, dialog
        // or redirect. For example, an item with a title but no category reports only the missing
        // category, even if price and delivery are also missing.
        if (TaxonomyManager.getInstance().getDepartments().size() == 0)
        {
            // Taxonomy not loaded yet; show loading until a store update retries the give.
            isWaitingForStoreToPost = true;
            startLoading();
        }
        else if (StringUtils.isEmpty(mItem.getTitle()))
        {
            Toast.makeText(this, R.string.post_info_missing_title, Toast.LENGTH_LONG).show();
        }
        else if (StringUtils.isBlank(mItem.getSubdepartment()))
        {
            Toast.makeText(this, R.string.post_info_missing_cat, Toast.LENGTH_LONG).show();
        }
        else if (TaxonomyManager.getInstance().getDepartmentByTag(mItem.getSubdepartment()) != null && TaxonomyManager.getInstance().getDepartmentByTag(mItem.getSubdepartment()).isSized() && StringUtils.isBlank(mItem.getStructuredSize()))
        {
            Toast.makeText(this, R.string.post_info_missing_item_size, Toast.LENGTH_LONG).show();
        }
        else if (Condition.None.equals(mItem.getCondition()))
        {
            Toast.makeText(this, R.string.post_info_missing_condition, Toast.LENGTH_LONG).show();
        }
        else if (yrdPrice <= 0)
        {
            Toast.makeText(this, R.string.post_info_missing_price, Toast.LENGTH_LONG).show();
        }
        else if (mItem.getFulfillmentOptions().size() == 0)
        {
            Toast.makeText(this, R.string.post_info_missing_delivery, Toast.LENGTH_LONG).show();
        }
        else if (SessionManager.getInstance().isUserAnonymous())
        {
            // Anonymous users are sent to registration, and a RESULT_OK from there reruns giveItem
            // through onActivityResult.
            YDNavController.getInstance().openRegister(this);
        }
        else if ((isSearchingForLocation || isGeocodingLocation) && !mController.isInUse() && !mController.isGivenByCurrentUser())
        {
            Toast.makeText(this, R.string.post_info_location_wait, Toast.LENGTH_LONG).show();
        }
        else if (StringUtils.isBlank(itemLocation.getText().toString()))
        {
            handleNoLocation();
        }
        else if (mUploaderThread.isAlive())
        {
            Toast.makeText(this, R.string.post_photo_wait, Toast.LENGTH_LONG).show();
        }
        else
        {
            // Shipping size is always set to Small here; the item's location comes from the best
            // fix found, while the label comes from the geocoded text.
            mItem.setShippingSize(ShippingSize.Small);
            // Latitude and longitude are set only when a fix exists; without one, the item's
            // coordinates are left as they were.
            if (currentBestLocation != null)
            {
                mItem.setLat(currentBestLocation.getLatitude());
                mItem.setLon(currentBestLocation.getLongitude());
            }
            mItem.setDisplayLocation(itemLocation.getText().toString());

            startLoading();
            // With uploads still pending the post is deferred. onImageUploaded calls giveItem
            // again once the count reaches zero, which repeats every check above.
            if (imageUploadCount > 0)
            {
                isWaitingForImageUploadToPost = true;
            }
            else
            {
                // Available items are updated without publishing, items in use are updated with
                // true passed, and anything else is created as a new posting; analytics record the
                // give in all three cases.
                if (mController.isAvailable())
                {
                    // This post is already available, meaning that we're updating it. Don't publish again.
                    mController.postUpdate(false);
                }
                else if (mController.isInUse())
                {
                    // Posting while this post is already in use.
                    mController.postUpdate(true);
                }
                else
                {
                    mController.create();
                }
                YDAnalytics.getInstance().trackGive(this);
            }
        }
    }

    @Subscribe
    public void onPostingEdited(PostingEditedEvent event)
    {
        mController.makeAvailable(yrdPrice);
        if (event.getFromInUse())
        {
            stopLoading();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(String.format("fenreria://%s/%s", "postings",
                    event.getPost().getUid())));
            startActivity(i);
        }
        else
        {
            Toast.makeText(this, R.string.item_updated, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            stopLoading();
            finish();
        }
    }

    @Subscribe
    public void onPostingAvailable(PostingAvailableEvent event)
    {
        stopLoading();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(String.format("fenreria://%s/%s", "postings",
                event.getPost().getUid())));
        startActivity(i);
    }

    @Override
    public void onUpdateComplete()
    {
        // When the controller reports an update finished, the item is made available at yrdPrice
        // and the loading indicator is hidden.
        mController.makeAvailable(yrdPrice);
        stopLoading();
    }

    private boolean saveDraft()
    {
        // Stores the item through DraftController and always returns true, which onBackPressed
        // relies on to let the back press go through.
        DraftController.addDraft(mItem);
        Toast.makeText(this, R.string.post_info_draft_saved, Toast.LENGTH_LONG).show();
        YDAnalytics.getInstance().trackSaveForLater(this);
        return true;
    }

    private void handleNoLocation()
    {
        // The dialog cannot be cancelled. Yes opens the system location settings and returns
        // through REQUEST_ENABLE_LOCATION_SVCS, and No acts like Back, saving a new item as a
        // draft and leaving.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.error_no_location)
                .setMessage(R.string.error_no_location_copy)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                                REQUEST_ENABLE_LOCATION_SVCS);
                    }
                }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onBackPressed();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    @Override
    public void onUpdateStarted() {
        // Shows the loading indicator as soon as the controller reports an update starting.
        startLoading();
    }

    @Subscribe
    public void onNewPosting(PostingCreatedEvent event) {
        // A newly created posting is tracked and then made available at yrdPrice through the
        // controller for that new posting, not through mController.
        YDAnalytics.getInstance().trackPost(this, event.getPosting());
        Posting newPost = event.getPosting();
        PostingController controller = (PostingController) BaseController.getControllerForModel(newPost);
        controller.makeAvailable(yrdPrice);
    }

    @Subscribe
    public void onError(ErrorEvent error) {
        // Any error event hides the loading indicator before handleError deals with it.
        stopLoading();
        handleError(error);
    }

    @Subscribe
    public void onImageUploaded(ImageUploadedEvent event) {
        // Each upload event lowers the pending count; when it reaches zero or below and a give was
        // deferred, the give is retried.
        imageUploadCount--;
        if (imageUploadCount <= 0 && isWaitingForImageUploadToPost)
        {
            giveItem();
        }
    }

    @Subscribe
    public void onStoreUpdated(StoreUpdatedEvent event) {
        // A store update retries the give only when a give was waiting for the taxonomy to load.
        if (isWaitingForStoreToPost)
        {
            // The flag is cleared before the retry so giveItem can set it again if the departments
            // are still empty.
            isWaitingForStoreToPost = false;
            giveItem();
        }
    }

    @Subscribe
    public void onLocation(GeocodeLookupEvent event) {
        String label = event.getResult();
        // A geocoded label ending in AK or HI is refused with a dialog that closes the screen. Any
        // other label becomes the location text and ends the geocoding wait checked by giveItem.
        if (label.endsWith("AK") ||
                label.endsWith("HI"))
        {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(R.string.error_out_of_bounds)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    }).setCancelable(false).create();
            dialog.show();
        }
        else
        {
            itemLocation.setText(label);
            isGeocodingLocation = false;
        }
    }

    // Helpers

    private static class CloudinaryUploader implements Runnable
    {
        /**
         * Holds the posting and the thread that must finish before this run starts, so uploader
         * runs happen one after another.
         */
        private EditablePosting mItem;
        private Thread mPrevious;

        public CloudinaryUploader(EditablePosting item, Thread previous)
        {
            mItem = item;
            mPrevious = previous;
        }

        @Override
        public void run()
        {
            try
            {
                if (mPrevious != null)
                {
                    // Waiting on the previous uploader keeps two threads from uploading the same
                    // first raw image; if the wait is interrupted, this run uploads nothing.
                    mPrevious.join();
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            String url;
            List<String> images = mItem.getRawImages();
            Log.d("Uploader", String.format("Uploading %d images...", images.size()));
            // Images are taken from the front of the list one at a time until it is empty; with
            // two files, the first is uploaded and removed, then the second.
            while (images.size() > 0)
            {
                Bitmap bmp = BitmapFactory.decodeFile(images.get(0));
                try
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Each file is decoded and re-encoded as JPEG at quality 100 in memory. It is
                    // then uploaded with a Cloudinary client built from the app context's
                    // configuration, and the returned url field becomes a photo URL on the item.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                    Cloudinary cloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(FenreriaApp.getAppContext()));
                    url = cloudinary.uploader().upload(bs, null).get("url").toString();

                    mItem.addPhotoUrl(url);
                    String uploaded = images.remove(0);
                    // The uploaded image is taken off the item's current list, which the photo
                    // screen may have changed meanwhile, so the item and setupPhotos see the
                    // remaining raw images.
                    List<String> remaining = mItem.getRawImages();
                    remaining.remove(uploaded);
                    mItem.setRawImages(remaining);

                    Log.d("Uploader", String.format("... image uploaded to %s", url));
                    // Each finished upload posts an ImageUploadedEvent, which onImageUploaded
                    // counts toward resuming a deferred give.
                    EventManager.getInstance().postEvent(new ImageUploadedEvent(url));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // An IOException ends the loop, leaving this image and any later raw images on
                    // the item without an upload.
                    break;
                }
                // Logged after each image, not once at the end.
                Log.d("Uploader", "Done!");
            }
        }
    }
}
