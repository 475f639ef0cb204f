/*
 * Shows the stored drafts in a three-column grid and acts on clicks from the adapter, which it
 * receives as Handler messages. A message with what 1 opens the draft at position arg1 in the post
 * flow and closes this screen. A message with what 2 switches to edit mode, which turns on adapter
 * highlights and replaces the action bar with home and delete controls. Deleting asks for
 * confirmation, then removes the selected drafts from DraftController and from mDrafts, and
 * finishes once none remain. Back leaves edit mode before it closes the activity.
 */
package com.fenreria.fenreria.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.activity.adapters.DraftsAdapter;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.controllers.DraftController;
import com.fenreria.fenreria.controllers.YDNavController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DraftsActivity extends YDActivity {
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_EDIT = 1;

	/**
	 * Dispatches adapter clicks onto the activity through a WeakReference, so pending messages do
	 * not keep a finished activity alive.
	 */
	private static class DraftClickHandler extends Handler {
		private WeakReference<DraftsActivity> mAct;
		
		public DraftClickHandler(DraftsActivity act) {
			mAct = new WeakReference<DraftsActivity>(act);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DraftsActivity act = mAct.get();
			if (null != act) {
				if (1 == msg.what) {
					act.handleDraftClick(msg.arg1);
				} else if (2 == msg.what) {
					act.handleDraftLongClick();
				}
			}
		}
	}
	
	/**
	 * Filled once in onCreate from DraftController and given to the adapter. Positions in this
	 * list are the indexes that click messages carry.
	 */
	private List<EditablePosting> mDrafts = new ArrayList<EditablePosting>();
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private DraftsAdapter mAdapter;
	
	/**
	 * Starts at MODE_DEFAULT through the int default of 0, and switches only through enterEditMode
	 * and leaveEditMode.
	 */
	private int mMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drafts);
		
		mRecyclerView = (RecyclerView)findViewById(R.id.draftsContainer);
		mLayoutManager = new GridLayoutManager(this, 3);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		mDrafts.addAll(DraftController.getDrafts());
		mAdapter = new DraftsAdapter(mDrafts, new DraftClickHandler(this));
		mRecyclerView.setAdapter(mAdapter);
	}
	
	@Override
	public void setupActionBar() {
		// Default mode uses the base action bar. Edit mode sets DISPLAY_SHOW_CUSTOM as the only
		// display option, so only the custom edit bar is shown.
		if (mMode == MODE_DEFAULT) {
			super.setupActionBar();
		} else {
			ActionBar ab = getActionBar();
			if (null != ab) {
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ab.setCustomView(R.layout.actionbar_edit_draft);
				
				View b = ab.getCustomView().findViewById(R.id.homeButton);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				
				b = ab.getCustomView().findViewById(R.id.delete);
				
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDeletions();
					}
				});
			}
			
			this.setTitle(getTitle());
		}
	}
	
	public void onBackPressed() {
		// In edit mode, back only restores the default mode and keeps the screen open.
		if (mMode == MODE_EDIT) {
			leaveEditMode();
		} else {
			super.onBackPressed();
		}
	}
	
	private void confirmDeletions() {
		final List<EditablePosting> drafts = mAdapter.getSelectedDrafts();
		
		// An empty selection shows an error instead of the dialog.
		if (drafts.size() == 0) {
			handleError(R.string.draft_delete_none);
		} else {
			
			(new AlertDialog.Builder(this))
			.setTitle(R.string.draft_delete_title)
			.setMessage(R.string.draft_delete_confirm)
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each draft is deleted from the store first, then the same objects are
					// removed from the local list. When the list is left empty, the screen
					// finishes instead of returning to default mode.
					for(EditablePosting draft : drafts) {
						DraftController.removeDraft(draft);
					}
					mDrafts.removeAll(drafts);
					if (mDrafts.size() == 0) {
						DraftsActivity.this.finish();
					} else {
						leaveEditMode();
						dialog.dismiss();
					}
				}
			})
			.show();
		}
	}
	
	/**
	 * The mode is set before setupActionBar runs, because setupActionBar chooses the bar from
	 * mMode.
	 */
	private void enterEditMode() {
		mMode = MODE_EDIT;
		mAdapter.enableHighlights();
		setupActionBar();
	}
	
	private void leaveEditMode() {
		mMode = MODE_DEFAULT;
		mAdapter.disableHighlights();
		setupActionBar();
	}
	
	private void handleDraftClick(int draftIndex) {
		// The index comes from msg.arg1. The draft is removed from storage before the post flow
		// opens with it, and this screen then finishes.
		EditablePosting draft = mDrafts.get(draftIndex);
		
		if (null != draft) {
			// remove the draft from the list...
			DraftController.removeDraft(draft);
			
			// open a post activity from the draft
			YDNavController.getInstance().openPostFlowFromDraft(this, draft);
			
			// finish this activity.			
			finish();
		}
	}
	
	private void handleDraftLongClick() {
		// A long press while already in edit mode does nothing.
		if (mMode == MODE_DEFAULT) {
			enterEditMode();
		}
	}
}
