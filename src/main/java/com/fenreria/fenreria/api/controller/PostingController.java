/*
 * Wraps one posting and turns user actions on it into server requests, dialogs and navigation, and
 * reports results through the EventManager bus instead of return values. Network actions use the
 * ApiClient singleton with asynchronous Retrofit callbacks. Most success callbacks post a matching
 * posting event, and every failure callback posts an ErrorEvent carrying the error. Pull, exile
 * and flag first show an AlertDialog on YDNavController's current activity and send the request
 * only from the confirm button. The remaining methods are read-only queries over the wrapped
 * posting and the session's current user, used to choose labels and ownership states.
 */
package com.fenreria.fenreria.api.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.cloudinary.utils.StringUtils;
import com.cocosw.bottomsheet.BottomSheet;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.api.model.FeeResult;
import com.fenreria.fenreria.api.model.FulfillmentMethod;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.PostingState;
import com.fenreria.fenreria.api.model.PricingStrategy;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.BuildConfigHelper;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FeeObtainedEvent;
import com.fenreria.fenreria.utility.events.PostingAvailableEvent;
import com.fenreria.fenreria.utility.events.PostingCreatedEvent;
import com.fenreria.fenreria.utility.events.PostingEditedEvent;
import com.fenreria.fenreria.utility.events.PostingExiledEvent;
import com.fenreria.fenreria.utility.events.PostingFlaggedEvent;
import com.fenreria.fenreria.utility.events.PostingLikedEvent;
import com.fenreria.fenreria.utility.events.PostingPulledEvent;
import com.fenreria.fenreria.utility.events.PostingUnlikedEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * PostingController wraps any posting and provides higher-level
 * actions on it.
 *
 */
public class PostingController  extends BaseController {
    /**
     * The wrapped posting that every query and action reads. like and unlike change its like count
     * in place. It is protected, so subclasses share the same reference.
     */
    protected Posting mPost;
    /**
     * Lazily built stream of similar items. It stays null until getRelatedItemsStream first runs,
     * and the same instance is reused after that.
     */
    private Stream mRelated;

    /**
     * Keeps a reference to the caller's posting rather than a copy, so in-place changes such as
     * the like count are seen by every holder of that object.
     */
    public PostingController(Posting post) {
        mPost = post;
    }

    /**
     * Refreshes the posting from the server. Then, for a logged-in viewer looking at an available
     * item that someone else gave, it also fetches the fee that viewer would pay. Update
     * completion is signalled before the fee request starts, so the fee lookup is outside the
     * started/completed bracket.
     */
    @Override
    public void updateModel() {
        notifyUpdateStarted();
        ApiClient.getInstance().getPosting(
                mPost,
                new Callback<Posting>() {
                    @Override
                    public void success(Posting posting, Response response) {
                        notifyUpdateCompleted();

                        // All three conditions must hold. Viewers who are not logged in, postings
                        // not in the Available state, and the viewer's own postings get no fee
                        // request and no FeeObtainedEvent.
                        if (SessionManager.getInstance().isUserLoggedIn() && isAvailable() && !isGivenByCurrentUser()){
                            ApiClient.getInstance().getFeeForPosting(
                                    mPost,
                                    SessionManager.getInstance().getCurrentUser(),
                                    new Callback<FeeResult>() {
                                        @Override
                                        public void success(FeeResult feeResult, Response response) {
                                            // The fee is written to the DataStore before the event
                                            // is posted, so handlers of FeeObtainedEvent run after
                                            // that write.
                                            DataStore.getInstance().setFee(
                                                    mPost,
                                                    feeResult);
                                            EventManager.getInstance().postEvent(
                                                    new FeeObtainedEvent(mPost, feeResult));
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            EventManager.getInstance().postEvent(
                                                    new ErrorEvent(error));
                                        }
                                    });
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Completion is signalled on failure as well, so the bracket opened at the
                        // start of updateModel is closed on both paths.
                        notifyUpdateCompleted();
                        EventManager.getInstance().postEvent(
                                new ErrorEvent(error));
                    }
                });

    }

    public void claim(FulfillmentMethod chosenType) {
    }

    /**
     * Sends the posting to the server as new merchandise. mPost must be an EditablePosting, or the
     * cast throws ClassCastException before any request goes out. The created event carries the
     * posting returned by the server, not mPost.
     */
    public void create() {
        ApiClient.getInstance().createMerchandise((EditablePosting)mPost, new Callback<Posting>(){
            @Override
            public void success(Posting posting, Response response){
                EventManager.getInstance().postEvent(new PostingCreatedEvent(posting));
            }

            @Override
            public void failure(RetrofitError error){
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Saves edits to the posting. As with create, mPost must be an EditablePosting. isFromInUse
     * plays no part in the request and is passed unchanged to PostingEditedEvent.
     */
    public void postUpdate(final boolean isFromInUse) {
        ApiClient.getInstance().editPosting((EditablePosting)mPost, new Callback<Posting>(){
            @Override
            public void success(Posting posting, Response response){
                EventManager.getInstance().postEvent(new PostingEditedEvent(posting, isFromInUse));
            }

            @Override
            public void failure(RetrofitError error){
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Lists the posting for sale at the given price using the User pricing strategy, passing null
     * as the fourth argument. The success body is ignored, and the event is built from mPost.
     */
    public void makeAvailable(int yrdPrice) {
        ApiClient.getInstance().makePostingAvailable(mPost,
                                                     yrdPrice,
                                                     PricingStrategy.User,
                                                     null,
                                                     new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                EventManager.getInstance().postEvent(new PostingAvailableEvent(mPost));
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Asks for confirmation on the current activity before pulling the posting; nothing is sent if
     * the user cancels. The update bracket opens only when the user confirms, and both callbacks
     * close it.
     */
    public void pull(){
        AlertDialog dialog = new AlertDialog.Builder(YDNavController.getInstance().getCurrentActivity())
                .setTitle(R.string.pull_item_title)
                .setMessage(R.string.pull_item_copy)
                .setPositiveButton(R.string.pull_item_confirm,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyUpdateStarted();
                        ApiClient.getInstance().pullPosting(
                            mPost,
                            new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    notifyUpdateCompleted();
                                    EventManager.getInstance().postEvent(new PostingPulledEvent(mPost));
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    notifyUpdateCompleted();
                                    EventManager.getInstance().postEvent(new ErrorEvent(error));
                                }
                            });
                        }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public void exile() {
        // Exile has two steps for an available posting: the posting is pulled first and exiled
        // only if the pull succeeds. For any other state, the exile request goes out directly
        // through do_exile.
        AlertDialog dialog = new AlertDialog.Builder(YDNavController.getInstance().getCurrentActivity())
                .setTitle(R.string.exile_item_title)
                .setMessage(R.string.exile_item_copy)
                .setPositiveButton(R.string.exile_item_confirm,
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int which) {
                                           // The bracket is opened once here. Whichever request
                                           // ends the chain closes it: the pull's failure
                                           // callback, or either callback of do_exile.
                                           notifyUpdateStarted();
                                           if (isAvailable()) {
                                               ApiClient.getInstance().pullPosting(
                                                       mPost,
                                                       new Callback<Object>() {
                                                           @Override
                                                           public void success(Object o, Response response) {

                                                               do_exile();
                                                           }

                                                           @Override
                                                           public void failure(RetrofitError error) {
                                                               notifyUpdateCompleted();
                                                               EventManager.getInstance().postEvent(new ErrorEvent(error));
                                                           }
                                                       });
                                           } else {
                                               do_exile();
                                           }
                                       }
                                   })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Second step of exile, visible within the package. It closes the update bracket but never
     * opens one, so callers must call notifyUpdateStarted first, as exile does.
     */
    void do_exile() {
        ApiClient.getInstance().exilePosting(
            mPost,
            new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    notifyUpdateCompleted();
                    EventManager.getInstance().postEvent(new PostingExiledEvent(mPost));
                }

                @Override
                public void failure(RetrofitError error) {
                    notifyUpdateCompleted();
                    EventManager.getInstance().postEvent(new ErrorEvent(error));
                }
            });
    }

    public void wishForItem(Context context) {
        // The context must be an Activity, or the cast throws. The false flag is passed unchanged
        // to openWishForItem.
        YDNavController.getInstance().openWishForItem((Activity)context, mPost, false);
    }

    /**
     * Requests the User here's email address
     */
    public void contactGiver(Context context) {
        User giver = mPost.getGiver();
        // The giver's controller comes from the BaseController lookup and is cast to
        // UserController. The email request runs there, and this method returns nothing itself.
        UserController controller = (UserController)getControllerForModel(giver);
        controller.getEmail();
    }
    
    /**
     * Opens a share chooser built around a plain-text message with the title and share URL.
     * Dedicated Twitter and Facebook entries are added at the front of the list only when those
     * apps are installed.
     */
    public void shareItem() {
        final Activity context = YDNavController.getInstance().getCurrentActivity();

        List<Intent> shareIntents = new ArrayList<>();

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_item_text, mPost.getTitle(), mPost.getShareUrl()));
        // The web tweet-intent URL is fired as a VIEW intent. Title and URL are percent-encoded so
        // that spaces or ampersands in them cannot break the query string.
        Intent twitterIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                        Uri.encode(mPost.getTitle()),
                        Uri.encode(mPost.getShareUrl())))
        );

        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(twitterIntent, 0);
        for (ResolveInfo info : matches) {
            // Package names are lower-cased before the prefix check. The loop breaks at the first
            // match, so the intent is added at most once even if several matching activities are
            // found.
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                shareIntents.add(twitterIntent);
                break;
            }
        }

        final String urlToShare = mPost.getShareUrl();
        // Because this intent is pinned to the com.facebook.katana package below, the query that
        // follows returns matches only when that app is installed.
        Intent facebookIntent = new Intent(android.content.Intent.ACTION_SEND);
        facebookIntent.setType("text/plain");

        facebookIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_item_facebook));
        facebookIntent.putExtra(Intent.EXTRA_STREAM, urlToShare);

        facebookIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        facebookIntent.setPackage("com.facebook.katana");

        // See if official Facebook app is found
        matches = context.getPackageManager().queryIntentActivities(facebookIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntents.add(facebookIntent);
                break;
            }
        }

        // The generic text intent is the chooser's main target. The app-specific intents collected
        // above become its initial entries; if neither app is installed, the array is empty and
        // the chooser shows only its normal targets.
        Intent chooser = Intent.createChooser(shareIntent, "Share With");

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[shareIntents.size()]));
        context.startActivity(chooser);
    }
    
    /**
     * Collects a free-text reason in a dialog and sends it with the flag request. The text is read
     * when OK is pressed, so an empty field is sent as an empty string.
     */
    public void flagItem() {
        final Activity context = YDNavController.getInstance().getCurrentActivity();
        final EditText input;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.flag_item_title);

        View v = View.inflate(context, R.layout.dialog_flag, null);
        builder.setView(v);
        // The field is looked up in the inflated dialog layout, not the activity, and is kept
        // final so that the OK listener can read it later.
        input = (EditText) v.findViewById(R.id.reasonEntry);

        builder.setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ApiClient.getInstance().flagPosting(
                                mPost,
                                input.getText().toString(),
                                new Callback<Object>() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        // PostingFlaggedEvent is built with no arguments, unlike
                                        // the other posting events, which carry the posting.
                                        EventManager.getInstance().postEvent(new PostingFlaggedEvent());
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        EventManager.getInstance().postEvent(new ErrorEvent(error));
                                    }
                                });
                        // The dialog is dismissed as soon as the request starts, without waiting
                        // for the server's reply.
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }


    /**
     * Builds a mailto URI addressed to the support email. The subject holds the item title, and
     * the body holds the title and detail URL, with an empty string as the third format argument.
     */
    public void contactFenreriaAboutItem() {
        final Activity context = YDNavController.getInstance().getCurrentActivity();
        String subject = context.getString(R.string.contact_fenreria_title, mPost.getTitle());
        String body = context.getString(R.string.contact_fenreria_body, mPost.getTitle(), mPost.getDetailUrl(), "");

        Intent i = new Intent(Intent.ACTION_SENDTO);
        // Subject and body are percent-encoded so they survive inside the URI query. ACTION_SENDTO
        // with a mailto URI targets mail handlers.
        i.setData(Uri.parse(String.format(
                "mailto:%s?subject=%s&body=%s",
                context.getString(R.string.support_email),
                Uri.encode(subject),
                Uri.encode(body))));

        context.startActivity(Intent.createChooser(i, context.getString(R.string.invite_email_chooser)));
    }

    /* Consumer actions */

    public void openDetails(Context context) {
        // The context must be an Activity, or the cast throws.
        YDNavController.getInstance().openItemDetails((Activity) context, mPost);
    }

    /**
     * The subdepartment takes priority: a non-blank subdepartment tag is resolved to a Store
     * through TaxonomyManager and opened as a stream. The department tag is used only when the
     * subdepartment is blank, opening the department view. If both are blank, nothing happens.
     * Navigation uses YDNavController's current activity, not the context argument.
     */
    public void openDepartmentLink(Context context) {
        String deptTag = mPost.getSubdepartment();
        if (StringUtils.isNotBlank(deptTag)){
            Store store = TaxonomyManager.getInstance().getDepartmentByTag(deptTag);
            YDNavController.getInstance().openStream(YDNavController.getInstance().getCurrentActivity(),
                                                     store);
        } else {
            deptTag = mPost.getDepartment();
            if (StringUtils.isNotBlank(deptTag)){
                YDNavController.getInstance().openDepartmentView(YDNavController.getInstance().getCurrentActivity(), deptTag);
            }
        }
    }

    public void openFlagItemOptions(Context context) {
        // Builds the sheet from the flag_options menu and routes the tapped item's id to share,
        // flag or contact. Any other id falls through the switch and does nothing.
        BottomSheet sheet = new BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
                .sheet(R.menu.flag_options)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case R.id.shareItemButton:
                                shareItem();
                                break;
                            case R.id.flagItemButton:
                                flagItem();
                                break;
                            case R.id.contactFenreriaButton:
                                contactFenreriaAboutItem();
                                break;
                        }
                    }
                })
                .build();
        sheet.show();
    }

    public String getStreamPhotoUrl() {
        // The posting must have at least one photo URL, since the first one is read by index.
        return mPost.getPhotoUrls().get(0);
    }

    public boolean isAvailable() {
        // The constant comes first in equals, so a null state yields false instead of throwing.
        return PostingState.Available.equals(mPost.getState());
    }

    /* UI helpers */
    public int getPrice() {
        return mPost.getSalePrice();
    }

    public String getDeliveryOptionsLabel(Context context) {
        // Starts from the label for both delivery methods and then narrows it. Worked case:
        // options {Shipment} with discounted shipping gives canBeShipped true and canBePickedUp
        // false, so the result is details_delivery_shipping_free. An empty option list fails
        // canBeShipped and gets the pickup label. The free variants apply only when shipping is
        // possible.
        int id = mPost.isShippingDiscounted() ? R.string.details_delivery_all_free : R.string.details_delivery_all;
        if(!canBeShipped())
            id = R.string.details_delivery_pickup;
        else if(!canBePickedUp())
            id = mPost.isShippingDiscounted() ? R.string.details_delivery_shipping_free : R.string.details_delivery_shipping;
        return context.getResources().getString(id);
    }

    public String getConditionLabel(Context context) {
        Resources res = context.getResources();
        String label = "";
        // Maps each of the four conditions to a localized string. Any value without a case leaves
        // the empty string.
        switch (mPost.getCondition()) {
            case Broken:
                label = res.getString(R.string.item_condition_broken);
                break;
            case Used:
                label = res.getString(R.string.item_condition_used);
                break;
            case LikeNew:
                label = res.getString(R.string.item_condition_likenew);
                break;
            case New:
                label = res.getString(R.string.item_condition_new);
                break;
        }
        return label;
    }

    public boolean canBeShipped() {
        return mPost.getFulfillmentOptions().contains(FulfillmentMethod.Shipment);
    }

    public boolean canBePickedUp() {
        return mPost.getFulfillmentOptions().contains(FulfillmentMethod.Pickup);
    }

    /**
     * Built once per controller from the API root and the posting uid. For example, root R and uid
     * 42 give R/v3/inventory/feed/item/similar/42. Later calls return the cached Stream without
     * rebuilding the URL.
     */
    public Stream getRelatedItemsStream() {
        if (mRelated == null) {
            FenreriaApp.getAppContext().getResources();

            mRelated = new Stream(
                    String.format(
                            "%s/v3/inventory/feed/item/similar/%s",
                            BuildConfigHelper.getApiRoot(),
                            mPost.getUid()));
        }

        return mRelated;
    }

    public boolean isLikedByCurrentUser() {
        // Anonymous sessions return false before the current user is read. Otherwise the answer
        // comes from the session user's starred uid list held locally, not from the server.
        if (SessionManager.getInstance().isUserAnonymous()){
            return false;
        }
        List<String> likedUids = SessionManager
                .getInstance()
                .getCurrentUser()
                .getStarredItemUids();
        return likedUids.contains(mPost.getUid());
    }

    public int getLikeCount() {
        return mPost.getLikesCount();
    }

    /**
     * Anonymous users are sent to the login flow and nothing else changes. For others, the
     * posting's like count and the user controller are updated before the request, so the change
     * shows before the server answers. The failure callback only posts an ErrorEvent.
     */
    public void like() {

        if (SessionManager.getInstance().isUserAnonymous()){
            YDNavController.getInstance().openLoginFlow(YDNavController.getInstance().getCurrentActivity());
        } else {
            mPost.addLikeCount();

            User curr = SessionManager.getInstance().getCurrentUser();
            UserController controller = (UserController) getControllerForModel(curr);
            controller.likePosting(mPost);

            ApiClient.getInstance().likePosting(
                    mPost,
                    new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            EventManager.getInstance().postEvent(new PostingLikedEvent(mPost));
                            // Analytics are recorded only after the server confirms the like.
                            YDAnalytics.getInstance().trackItemLiked(YDNavController.getInstance().getCurrentActivity(), mPost);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            EventManager.getInstance().postEvent(new ErrorEvent(error));
                        }
                    }
            );
        }
    }

    /**
     * Mirrors like. Anonymous users go to login. For others, the count is decremented and the user
     * controller's unlikePosting runs before the request. On success only PostingUnlikedEvent is
     * posted, with no analytics call.
     */
    public void unlike() {

        if (SessionManager.getInstance().isUserAnonymous()){
            YDNavController.getInstance().openLoginFlow(YDNavController.getInstance().getCurrentActivity());
        } else {
            mPost.subtractLikeCount();

            User curr = SessionManager.getInstance().getCurrentUser();
            UserController controller = (UserController) getControllerForModel(curr);
            controller.unlikePosting(mPost);
            
            ApiClient.getInstance().unlikePosting(
                    mPost,
                    new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            EventManager.getInstance().postEvent(new PostingUnlikedEvent(mPost));
                        }
    
                        @Override
                        public void failure(RetrofitError error) {
                            EventManager.getInstance().postEvent(new ErrorEvent(error));
                        }
                    }
            );
        }
    }

    public boolean isGivenByCurrentUser() {
        User giver = mPost.getGiver();
        UserController controller = (UserController)getControllerForModel(giver);
        // False when the lookup finds no controller for the giver; otherwise isMe on that
        // controller decides.
        if (controller == null){
            return false;
        }
        return controller.isMe();
    }


    public boolean isClaimedByCurrentUser() {
        User claimer = mPost.getClaimer();
        // The lookup runs before the null check, so getControllerForModel may receive null when
        // the posting has no claimer.
        UserController controller = (UserController) getControllerForModel(claimer);
        //user not set, or anonymous
        if (claimer == null || controller == null){
            return false;
        }
        return controller.isMe();
    }

    public boolean isClaimedByAnotherUser() {
        // Only a posting that is not available and has a claimer can return true. A missing
        // controller counts as another user here, while isClaimedByCurrentUser returns false for
        // it. Example: state InUse, claimer set, no controller found gives true.
        if(isAvailable())
            return false;
        User claimer = mPost.getClaimer();
        UserController controller = (UserController)getControllerForModel(claimer);
        if (claimer == null)
            return false;
        return controller == null || !controller.isMe();
    }

    public boolean isInUse(){
        return PostingState.InUse.equals(mPost.getState());
    }

    /**
     * For an InUse posting, the owner is the claimer, or the giver when nobody has claimed it. The
     * result is false for any other state, or when neither user is set.
     */
    public boolean isInUseByCurrentUser(){
        boolean inUseByCurrentUser = false;
        if (isInUse()){
            User owner = mPost.getClaimer();
            if (owner == null){
                //may be nobody claimed it
                owner = mPost.getGiver();
            }
            if (owner != null){
                UserController controller = (UserController) getControllerForModel(owner);
                inUseByCurrentUser = controller.isMe();
            }
        }
        return inUseByCurrentUser;
    }

    /**
     * Applies the same owner rule as isInUseByCurrentUser, negated. With no owner, or outside the
     * InUse state, both methods return false, so both can be false at once.
     */
    public boolean isInUseByAnotherUser(){
        boolean inUseByAnother = false;
        if (isInUse()){
            User owner = mPost.getClaimer();
            if (owner == null){
                //may be nobody claimed it
                owner = mPost.getGiver();
            }
            if (owner != null){
                UserController controller = (UserController) getControllerForModel(owner);
                inUseByAnother = controller.isMe() == false;
            }
        }
        return inUseByAnother;
    }

    public boolean isInTransit(){
        return PostingState.InTransit.equals(mPost.getState());
    }

    public boolean offersFreeShipping(){
        return mPost.isShippingDiscounted();
    }
}
