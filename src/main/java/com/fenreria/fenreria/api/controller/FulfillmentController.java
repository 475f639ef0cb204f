/*
 * Drives the user actions for one Fulfillment, the handover of items between a giver and a
 * claimer, for whichever of the two roles the caller shows. Labels come from string resources
 * whose names are built from the current state and the role. Each state is mapped to a primary
 * action and to the options kept in a bottom sheet. Actions either open another screen or app
 * through an intent (email, tracking page, shipping label, feedback) or, after a confirm dialog,
 * ask the server to move the fulfillment to a new state. State changes are wrapped in
 * notifyUpdateStarted and notifyUpdateCompleted and end by posting FulfillmentStateUpdatedEvent or
 * ErrorEvent. Dialogs and intents use the activity YDNavController reports as current, so one must
 * be in the foreground.
 */
package com.fenreria.fenreria.api.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.activity.FeedbackSendActivity;
import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.SessionManager;
import com.fenreria.fenreria.api.model.Fulfillment;
import com.fenreria.fenreria.api.model.FulfillmentState;
import com.fenreria.fenreria.api.model.FulfillmentUpdateResult;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.util.EmailResult;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.utility.events.FulfillmentStateUpdatedEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FulfillmentController extends BaseController {

    /**
     * Read by every action and by the server callbacks, which post this same object in
     * FulfillmentStateUpdatedEvent.
     */
    private Fulfillment mFulfillment;

    public FulfillmentController(Fulfillment fulfillment) {
        super();
        mFulfillment = fulfillment;
    }

    /**
     * Nothing is refreshed here; state changes happen only through markReceived and
     * cancelFulfillment.
     */
    @Override
    public void updateModel() {
        // no-op
    }

    public String getStatusLabelAsGiver() {
        String label = "";
        Context context = FenreriaApp.getAppContext();
        Resources res = context.getResources();
        // The resource name is built at runtime: a state whose getText() returns s looks up
        // track_todo_giver_s_title. getIdentifier returns 0 when no such string exists, and the
        // label then stays "".
        int resId = res.getIdentifier(String.format("track_todo_giver_%s_title", mFulfillment.getState().getText()), "string", context.getPackageName());
        if (resId != 0) {
            label = res.getString(resId, "");
        }

        return label;
    }

    public String getPrimaryActionAsGiver() {
        String action = "";
        Context context = FenreriaApp.getAppContext();
        Resources res = context.getResources();
        int resId = res.getIdentifier(String.format("track_todo_giver_%s_primary", mFulfillment.getState().getText()), "string", context.getPackageName());
        if (resId != 0) {
            // The claimer's privacy name fills the first format placeholder of the primary action
            // text.
            action = res.getString(resId, mFulfillment.getClaimer().getPrivacyName());
        }

        return action;
    }

    public void runPrimaryActionAsGiver() {
        // Only Pickup, ShippingPaid and Shipped have a giver action; in any other state the call
        // does nothing.
        switch (mFulfillment.getState()) {
            case Pickup:
                contactClaimer();
                break;
            case ShippingPaid:
                getShippingLabel();
                break;
            case Shipped:
                trackPackage();
                break;
        }
    }

    public void showSecondaryActionsForGiver() {
        // The sheet is inflated from the full delivery_options menu and trimmed to the options
        // allowed for the current state below.
        BottomSheet sheet = new BottomSheet.Builder(YDNavController.getInstance().getCurrentActivity(), R.style.BottomSheet_StyleDialog)
                .sheet(R.menu.delivery_options)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only contact, support and cancel are handled, which covers every id the
                        // giver lists below can keep.
                        switch (which) {
                            case R.id.btnContact:
                                contactClaimer();
                                break;
                            case R.id.btnSupport:
                                contactSupport();
                                break;
                            case R.id.btnCancel:
                                cancelFulfillment();
                                break;
                        }
                    }
                })
                .build();
        // Any id listed here is removed unless the state list keeps it; a menu item missing from
        // this array is never removed.
        final int[] ALL_IDS = {
            R.id.btnTrack,
            R.id.btnContact,
            R.id.btnAddress,
            R.id.btnMarkShipped,
            R.id.btnMarkReceived,
            R.id.btnDispute,
            R.id.btnSupport,
            R.id.btnLabel,
            R.id.btnRepost,
            R.id.btnDelete,
            R.id.btnPickup,
            R.id.btnCancel,
        };
        List<Integer> givers = new ArrayList<Integer>();
        // In any state other than these three the list stays empty, so every id in ALL_IDS is
        // removed.
        switch (mFulfillment.getState()) {
            case Pickup:
                givers.add(R.id.btnCancel);
                givers.add(R.id.btnSupport);
                break;
            case ShippingPaid:
                givers.add(R.id.btnContact);
                givers.add(R.id.btnSupport);
                break;
            case Shipped:
                givers.add(R.id.btnContact);
                givers.add(R.id.btnSupport);
                break;
        }
        Resources res = FenreriaApp.getAppContext().getResources();
        // The contact title is set before trimming, because once btnContact is removed findItem
        // returns null and setTitle would throw.
        MenuItem item = sheet.getMenu().findItem(R.id.btnContact);
        item.setTitle(res.getString(R.string.track_todo_contact, mFulfillment.getClaimer().getPrivacyName()));
        for (int id : ALL_IDS) {
            if (!givers.contains(id)) {
                sheet.getMenu().removeItem(id);
            }
        }

        sheet.show();
    }

    public String getStatusLabelAsClaimer() {
        String label = "";
        Context context = FenreriaApp.getAppContext();
        Resources res = context.getResources();
        // Same lookup as the giver label but with the track_todo_getter_ prefix, for example
        // track_todo_getter_s_title.
        int resId = res.getIdentifier(String.format("track_todo_getter_%s_title", mFulfillment.getState().getText()), "string", context.getPackageName());
        if (resId != 0) {
            label = res.getString(resId, "", 7); // TODO: Hard coded time
        }

        return label;
    }

    public String getPrimaryActionAsClaimer() {
        String action = "";
        Context context = FenreriaApp.getAppContext();
        Resources res = context.getResources();
        int resId = res.getIdentifier(String.format("track_todo_getter_%s_primary", mFulfillment.getState().getText()), "string", context.getPackageName());
        if (resId != 0) {
            // The claimer's texts use the giver's first name, not the privacy name used in the
            // giver's texts.
            action = res.getString(resId, mFulfillment.getGiver().getFirstName());
        }

        return action;
    }

    public void runPrimaryActionAsClaimer() {
        // Pickup confirms receipt, Shipped opens tracking and Delivered opens the feedback screen;
        // other states do nothing.
        switch (mFulfillment.getState()) {
            case Pickup:
                markReceived();
                break;
            case Shipped:
                trackPackage();
                break;
            case Delivered:
                leaveFeedback();
            break;
        }
    }

    public void showSecondaryActionsForClaimer() {
        BottomSheet sheet = new BottomSheet.Builder(YDNavController.getInstance().getCurrentActivity(), R.style.BottomSheet_StyleDialog)
                .sheet(R.menu.delivery_options)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.btnContact:
                                contactGiver();
                                break;
                            case R.id.btnMarkReceived:
                                markReceived();
                                break;
                            case R.id.btnSupport:
                                contactSupport();
                                break;
                            case R.id.btnCancel:
                                cancelFulfillment();
                                break;
                        }
                    }
                })
                .build();
        final int[] ALL_IDS = {
            R.id.btnTrack,
            R.id.btnContact,
            R.id.btnAddress,
            R.id.btnMarkShipped,
            R.id.btnMarkReceived,
            R.id.btnDispute,
            R.id.btnSupport,
            R.id.btnLabel,
            R.id.btnRepost,
            R.id.btnDelete,
            R.id.btnPickup,
            R.id.btnCancel,
        };
        List<Integer> getters = new ArrayList<Integer>();
        // For Pickup the claimer keeps four options, including mark received, which the giver
        // sheet never shows.
        switch (mFulfillment.getState()) {
            case Pickup:
                getters.add(R.id.btnCancel);
                getters.add(R.id.btnContact);
                getters.add(R.id.btnSupport);
                getters.add(R.id.btnMarkReceived);
                break;
            case ShippingPaid:
                getters.add(R.id.btnContact);
                getters.add(R.id.btnSupport);
                break;
            case Shipped:
                getters.add(R.id.btnContact);
                getters.add(R.id.btnSupport);
                break;
        }
        Resources res = FenreriaApp.getAppContext().getResources();
        MenuItem item = sheet.getMenu().findItem(R.id.btnContact);
        // As in the giver sheet, the title is set while btnContact still exists, here naming the
        // giver.
        item.setTitle(res.getString(R.string.track_todo_contact, mFulfillment.getGiver().getPrivacyName()));
        for (int id : ALL_IDS) {
            if (!getters.contains(id)) {
                sheet.getMenu().removeItem(id);
            }
        }

        sheet.show();
    }

    public void markReceived() {
        // Nothing is sent until the positive button is pressed; cancel only dismisses the dialog.
        new AlertDialog.Builder(YDNavController.getInstance().getCurrentActivity())
                .setTitle(R.string.track_todo_action_mark_received_title)
                .setMessage(R.string.track_todo_action_mark_received_message)
                .setPositiveButton(R.string.track_todo_action_mark_received_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Listeners get started before the request and completed on both success
                        // and failure, so a progress indicator shown on start is always cleared.
                        notifyUpdateStarted();
                        ApiClient.getInstance().updateFulfillmentToState(mFulfillment, FulfillmentState.Delivered, new Callback<FulfillmentUpdateResult>() {
                            @Override
                            public void success(FulfillmentUpdateResult result, Response response) {
                                // The result is processed before listeners and the event bus are
                                // told the update finished.
                                result.process();
                                notifyUpdateCompleted();
                                EventManager.getInstance().postEvent(new FulfillmentStateUpdatedEvent(mFulfillment));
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
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void leaveFeedback() {
        Context context = YDNavController.getInstance().getCurrentActivity();
        Intent i = new Intent(context, FeedbackSendActivity.class);
        i.putExtra("from_activity", "true");
        // Reads the first photo of the first item, so this assumes at least one item that has at
        // least one photo; the count is sent as a string.
        i.putExtra("item_photo_url", mFulfillment.getItems().get(0).getPhotoUrls().get(0));
        i.putExtra("item_count", String.valueOf(mFulfillment.getItems().size()));
        i.putExtra("item_title", mFulfillment.getItems().get(0).getTitle());
        i.putExtra("getter_photo_url", mFulfillment.getClaimer().getPictureUrl());
        i.putExtra("getter_name", mFulfillment.getClaimer().getFirstName());
        i.putExtra("delivery_id", mFulfillment.getDeliveryId());
        context.startActivity(i);
    }

    public void trackPackage() {
        Context context = YDNavController.getInstance().getCurrentActivity();
        // ACTION_VIEW lets whatever app handles the tracking URL open it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mFulfillment.getTrackingUrl()));
        context.startActivity(i);
    }

    public void getShippingLabel() {
        Context context = YDNavController.getInstance().getCurrentActivity();
        // Appends the session token as a query parameter: shipping URL U and token T give
        // U?token=T.
        String url = String.format("%s?token=%s", mFulfillment.getShippingUrl(), SessionManager.getInstance().getV2SessionToken());
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    public void cancelFulfillment() {
        // Starts with the giver and switches to the claimer when the giver is the current user, so
        // the message names the other party; the cast depends on getControllerForModel mapping a
        // User to a UserController.
        User other = mFulfillment.getGiver();
        UserController controller = (UserController)BaseController.getControllerForModel(other);
        if (controller.isMe()) {
            other = mFulfillment.getClaimer();
        }
        new AlertDialog.Builder(YDNavController.getInstance().getCurrentActivity())
                .setTitle(R.string.track_todo_action_cancel_title)
                .setMessage(YDNavController.getInstance().getCurrentActivity().getResources().getString(R.string.track_todo_action_cancel_message, other.getPrivacyName()))
                .setPositiveButton(R.string.track_todo_action_cancel_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyUpdateStarted();
                        // Cancelling moves the fulfillment to Failed, with the same started,
                        // completed and event flow as markReceived.
                        ApiClient.getInstance().updateFulfillmentToState(mFulfillment, FulfillmentState.Failed, new Callback<FulfillmentUpdateResult>() {
                            @Override
                            public void success(FulfillmentUpdateResult result, Response response) {
                                result.process();
                                notifyUpdateCompleted();
                                EventManager.getInstance().postEvent(new FulfillmentStateUpdatedEvent(mFulfillment));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                notifyUpdateCompleted();
                                EventManager.getInstance().postEvent(new ErrorEvent(error));
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void contactClaimer() {
        contactUser(mFulfillment.getClaimer());
    }

    public void contactGiver() {
        contactUser(mFulfillment.getGiver());
    }

    private void contactUser(final User user) {
        // The server supplies the address to mail, so no dialog or intent appears until it
        // answers, and a failure only posts ErrorEvent.
        ApiClient.getInstance().getUserAnonEmail(user, new Callback<EmailResult>() {
            @Override
            public void success(EmailResult emailResult, Response response) {
                Context context = YDNavController.getInstance().getCurrentActivity();
                Posting item = mFulfillment.getItems().get(0);

                String email = emailResult.getEmail();
                // The subject uses the first item's title and the body uses the contacted user's
                // privacy name.
                String subject = context.getResources().getString(R.string.track_todo_pickup_subject, item.getTitle());
                String message = context.getResources().getString(R.string.track_todo_pickup_body, user.getPrivacyName());

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Each part is encoded so characters such as & or ? in a title cannot break the
                // mailto query.
                String msg = String.format("mailto:%s?subject=%s&body=%s", Uri.encode(email), Uri.encode(subject), Uri.encode(message));
                intent.setData(Uri.parse(msg));
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.message_item_chooser)));
            }

            @Override
            public void failure(RetrofitError error) {
                EventManager.getInstance().postEvent(new ErrorEvent(error));
            }
        });
    }

    /**
     * Unlike contactUser this makes no server call; the support address comes from resources and
     * the subject carries the first item's uid and title.
     */
    public void contactSupport() {
        Context context = YDNavController.getInstance().getCurrentActivity();
        Resources res = context.getResources();
        Posting item = mFulfillment.getItems().get(0);

        String email = res.getString(R.string.support_email);
        String subject = res.getString(R.string.track_todo_action_support_title, item.getUid(), item.getTitle());
        String message = res.getString(R.string.track_todo_action_support_message);

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String msg = String.format("mailto:%s?subject=%s&body=%s", Uri.encode(email), Uri.encode(subject), Uri.encode(message));
        intent.setData(Uri.parse(msg));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.message_item_chooser)));
    }
}
