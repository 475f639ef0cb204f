package com.fenreria.fenreria.activity;

import android.os.Bundle;

import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.view.DepartmentListView;
import com.fenreria.fenreria.controllers.YDNavController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.StoreUpdatedEvent;
import com.fenreria.fenreria.utility.events.SubdepartmentSelectedEvent;
import com.fenreria.fenreria.utility.events.UserCreditUpdatedEvent;

import java.util.List;

/**
 * This represents a list of subdepartments for a given department.
 * To open this view, one must send an intent containing the tag of the department
 */
public class SubdepartmentActivity extends YDActivity{

	/**
	 * The extra that is used to tell the view the department for which it needs to present subdepartments
	 */
	public static final String INTENT_EXTRA_DEPARTMENT = "DepartmentActivity.Dpt";
	public static final String INTENT_EXTRA_SUB_DEPARTMENT = "Sub.DepartmentActivity.Dpt";
	public static final String IS_DEEPLINK = "is_deeplink";

	/**
	 * The single list of subdepartments.
	 */
	private DepartmentListView mList;


	/**
	 * Sets up the layout and sends our request for the store taxonomy.
	 * @param savedInstanceState The saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department);

		// The list is built in onStoreUpdated, not here.
		TaxonomyManager.getInstance().loadStore();
	}

	/**
	 * Opens the stream of the deeplinked subdepartment, or of the department itself
	 * @param store The department that was opened
	 */
	private void processDeeplink(Store store) {
		String deeplinkUrl = getIntent().getStringExtra(INTENT_EXTRA_SUB_DEPARTMENT);
		// This is only called when IS_DEEPLINK is set, so getExtras() is already non-null here.
		if(getIntent().getExtras().getString(INTENT_EXTRA_SUB_DEPARTMENT) != null) {
			List<Store> subdepartments = TaxonomyManager.getInstance().getSubdepartments(store);
			for (int i = 0; i < subdepartments.size(); i++) {
				// Subdepartments are matched by path. If none matches, nothing opens and the list
				// stays shown.
				if (subdepartments.get(i).getPath().equals(deeplinkUrl)) {
					YDNavController.getInstance().openStream(this, subdepartments.get(i));
					return;
				}
			}
		}
		else if(getIntent().getExtras().getString(INTENT_EXTRA_DEPARTMENT) != null) {
			YDNavController.getInstance().openStream(this, store);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		EventManager.getInstance().registerForUpdates(this);

		// Credit events are not received while paused, so the text is refreshed on resume.
		updateCreditText();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getInstance().unregisterForUpdates(this);
	}

	@Subscribe
	public void onCreditsChanged(UserCreditUpdatedEvent event) {
		updateCreditText();
	}

	/**
	 * Opens the stream of the subdepartment the user selected
	 * @param event the event holding the selected subdepartment
	 */
	@Subscribe
	public void onSubdepartmentSelected(SubdepartmentSelectedEvent event) {
		Store subdepartment = event.getSelectedSubdepartment();
		YDNavController.getInstance().openStream(this, subdepartment);
	}

	/**
	 * Once the store is loaded, shows the subdepartments of the requested department
	 * and handles a deeplink if there is one
	 * @param event the store update event
	 */
	@Subscribe
	public void onStoreUpdated(StoreUpdatedEvent event) {
		String path = getIntent().getStringExtra(INTENT_EXTRA_DEPARTMENT);
		// The tag must resolve, because department is used without a null check.
		Store department = TaxonomyManager.getInstance().getDepartmentByTag(path);

		mList = (DepartmentListView) findViewById(R.id.recyclerView);
		mList.setShowSubdepartments(department);

		setTitle(department.getDisplay());
		addCreditsText();

		// Every StoreUpdatedEvent received while resumed rebuilds the list and, for deeplinks,
		// runs processDeeplink again.
		if(getIntent().getExtras().getBoolean(IS_DEEPLINK)){
			processDeeplink(department);
		}
	}

}
