/*
 * Keeps posting drafts in a static list, newest first, mirrored to private SharedPreferences as a
 * set of JSON strings, one per draft. init must run before anything else, because it stores the
 * context and loads the saved drafts. After that, each add or remove rewrites the whole saved set
 * from the list.
 */
package com.fenreria.fenreria.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.fenreria.fenreria.api.model.EditablePosting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DraftController
{
	private static final String PREFS_NAME = "FenreriaDrafts.2";
	private static final String DRAFTS = "Fenreria.DraftSet";
	private static final String DRAFT_ID = "Fenreria.DraftId";

	private static Context mContext;
	/**
	 * getDrafts hands out this list itself, so changes made through it are saved only on the next
	 * add or remove.
	 */
	private static List<EditablePosting> mDrafts;

	public static void init(Context context) {
		mContext = context;
		mDrafts = new ArrayList<>();
		loadDrafts();
	}

	public static void addDraft(EditablePosting draft) {
		// Stores a copy made by EditablePosting's copy constructor and puts it at index 0.
		EditablePosting posting = new EditablePosting(draft);
		mDrafts.add(0, posting);
		persistDrafts();
	}

	public static void removeDraft(EditablePosting draft) {
		// Removal matches by equals. A draft that is not in the list leaves the list unchanged,
		// but storage is still rewritten.
		mDrafts.remove(draft);
		persistDrafts();
	}

	public static List<EditablePosting> getDrafts() {
		return mDrafts;
	}

	public static boolean hasDrafts() {
		return getDraftCount() > 0;
	}

	public static int getDraftCount() {
		return mDrafts.size();
	}

	private static void persistDrafts() {
		SharedPreferences saveData = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saveData.edit();

		Gson gson = new Gson();
		// Because this is a set, drafts whose JSON is identical are saved only once.
		Set<String> data = new LinkedHashSet<>();
		for(EditablePosting draft : mDrafts) {
			String json;
			if(gson instanceof Gson){
				json = GsonInstrumentation.toJson(gson, draft, EditablePosting.class);
			}else{
				json = gson.toJson(draft, EditablePosting.class);
			}
			Log.d("Draft", String.format("Persisting Draft: %s", json));
			data.add(json);
		}
		editor.putStringSet(DRAFTS, data);
		// apply writes to disk asynchronously, so this returns before the data is on disk.
		editor.apply();
	}

	private static void loadDrafts() {
		SharedPreferences saveData = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Gson gson = new Gson();
		Set<String> data = saveData.getStringSet(DRAFTS, new LinkedHashSet<String>());

		for(String item : data) {
			Log.d("Drafts", String.format("Loading Draft: %s", item));
			if(gson instanceof Gson){
				mDrafts.add(GsonInstrumentation.fromJson(gson, item, EditablePosting.class));
			}else{
				mDrafts.add(gson.fromJson(item, EditablePosting.class));
			}
		}


	}

}
