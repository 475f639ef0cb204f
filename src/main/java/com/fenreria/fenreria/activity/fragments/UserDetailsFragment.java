/*
 * Shows one user's details screen. A factory call or a saved-state restore looks up the User in
 * DataStore, creating and caching an empty one if needed. It then binds a UserController and asks
 * it to refresh, and that controller's update callbacks drive the loading broadcasts and the
 * toolbar title. While resumed, the fragment listens on the event bus for two events: an email
 * result opens a mail chooser, and a posting click opens either item details or a wish screen.
 */
package com.fenreria.fenreria.activity.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.PostingController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.api.view.UserDetailsStreamView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.PostingViewClickedEvent;
import com.fenreria.fenreria.utility.events.UserEmailEvent;
import com.fenreria.fenreria.views.Toolbar;

public class UserDetailsFragment extends YDDetailsFragment implements ApiListener {

    private static final String CURRENT_TAB = "CurrentTab";
    protected User mUser;
    protected UserController mController;
    protected UserDetailsStreamView mDetailsView;
    protected Toolbar mToolbar;
    protected int userId;
    private static final String SCROLL_HEIGHT = "Height";

    /**
     * userId must be set before init, because init uses it to find the cached user; the id is not
     * put in the arguments, so recreation depends on onSaveInstanceState.
     */
    public static UserDetailsFragment newInstance(int _id){
        UserDetailsFragment frag = new UserDetailsFragment();
        frag.userId = _id;
        frag.init();
        return frag;
    }

    protected void init(){
    	User user = DataStore.getInstance().getUser(userId);
    	// An empty placeholder User is stored under the id so later lookups share the same object
    	// the controller fills in.
    	if(user == null){
    		user = new User();
            DataStore.getInstance().putUser(userId, user);
    	}
    	mUser = user;
        mController = ((UserController) BaseController.getControllerForModel(mUser));
        // Registering first means the onUpdateStarted and onUpdateComplete callbacks for the fetch
        // started next reach this fragment.
        mController.registerListener(this);
        mController.updateModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restore initializes here, since newInstance already did; a missing key reads as
        // 0, which is treated as unrecoverable.
        if(savedInstanceState != null) {
            userId = savedInstanceState.getInt("UserId", 0);
            if(userId == 0)
                Toast.makeText(getActivity(), "Error in recovering from saved instance state!", Toast.LENGTH_SHORT).show();
            else
                init();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_user_details, null);
        mDetailsView = (UserDetailsStreamView) v.findViewById(R.id.userDetails);
        mDetailsView.setUser(mUser);
        // View state is taken from the fragment arguments, not from savedInstanceState;
        // saveViewState below writes nothing.
        mDetailsView.setSavedState(getArguments());
        mDetailsView.getUserView().setMessageUserClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address arrives later as a UserEmailEvent, handled by onEmailObtained only
                // while the fragment is resumed.
                mController.getEmail();
            }
        });

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // The title can only be applied now that mToolbar is assigned; before this setTitle does
        // nothing.
        setTitle(mController.getDisplayTitle());
        // A back listener set before the view existed is stored in mOnBackPressed and applied
        // here.
        if(mOnBackPressed != null){
            mToolbar.setIconAction(mOnBackPressed);
        }

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Bus subscriptions are active only between onResume and onPause, so email and
        // posting-click events posted while paused are not delivered here.
        EventManager.getInstance().registerForUpdates(this);
        System.gc();
        addCreditsText();
    }

    @Override
    public void onPause(){
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("UserId", userId);
    }

    @Override
    public void setTitle(String title) {
        if(mToolbar != null){
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void setOnBackPressed(View.OnClickListener onBackPressed) {
        mOnBackPressed = onBackPressed;
        if(mToolbar != null){
            mToolbar.setIconAction(onBackPressed);
        }
    }

    @Override
    public void addCreditsText() {
        if(mToolbar != null) mToolbar.addCreditsText();
    }

    @Override
    public void updateCreditsText() {
        if(mToolbar != null) mToolbar.updateCreditsText();
    }

    @Override
    public void removeCreditsText() {
        if(mToolbar != null) mToolbar.removeCreditsText();
    }

    @Override
    public void refresh() {
        // Skips the title update when the fragment is detached.
        if(getActivity() != null){
            setTitle(mController.getDisplayTitle());
        }
    }

    @Override
    public void saveViewState(Bundle outState) {}

    @Override
    public void onUpdateStarted() {
        startLoading(FenreriaApp.getAppContext());
    }

    @Override
    public void onUpdateComplete() {
        stopLoading(FenreriaApp.getAppContext());
        refresh();
    }


    @Subscribe
    public void onEmailObtained(UserEmailEvent event) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        String msg = String.format("mailto:%s", Uri.encode(event.getEmail()));
        intent.setData(Uri.parse(msg));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.message_item_chooser)));
    }

    @Subscribe
    public void onPostingViewClicked(PostingViewClickedEvent event) {

        String uid = event.getClickedPostingUid();
        Posting post = DataStore.getInstance().getPosting(uid);

        PostingController controller = ((PostingController) BaseController.getControllerForModel(post));
        // An available posting or one the current user gave opens its details; any other posting
        // opens the wish screen with false passed.
        if (controller.isAvailable() || controller.isGivenByCurrentUser() ) {
            YDNavController.getInstance().openItemDetails(getActivity(), post);
        } else {
            YDNavController.getInstance().openWishForItem(getActivity(), post, false);
        }
    }
}
