/*
 * Fills a titled row with up to ten posting items from a stream, and hides the whole view when
 * nothing is shown and nothing more can be loaded. A caller binds it with setCollection or
 * setStore. Either one swaps the StreamController this view listens to, sets the title and the
 * click event, then calls refresh. refresh rebuilds the row from the stream's current result ids.
 * When the row is empty but more items exist, refresh asks the controller to load them. The
 * listener callbacks then show the loader while the load runs, and refresh again once it
 * completes.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.DataStore;
import com.fenreria.fenreria.api.TaxonomyManager;
import com.fenreria.fenreria.api.controller.ApiListener;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.model.Posting;
import com.fenreria.fenreria.api.taxonomy.Collection;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.api.util.Stream;
import com.fenreria.fenreria.api.util.StreamController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.CollectionSelectedEvent;
import com.fenreria.fenreria.utility.events.DepartmentSelectedEvent;
import com.fenreria.fenreria.utility.events.SubdepartmentSelectedEvent;

import java.util.List;

public class HorizontalStreamView extends RelativeLayout implements ApiListener {

    /**
     * Controller for mStream, with this view registered as its listener. It is unregistered before
     * being replaced, so updates on a previously bound stream no longer reach this view.
     */
    private StreamController mController;
    private Stream mStream;
    private TextView mTitle;
    private LinearLayout mList;
    int mDimen;
    int mMargin;
    private View mLoader;

    public HorizontalStreamView(Context context) {
        super(context);
        init();
    }

    public HorizontalStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor. It inflates the layout and caches the child views and
     * dimension sizes before any setter can run.
     */
    protected void init() {
        inflate(getContext(), R.layout.horizontal_list_layout, this);
        mTitle = (TextView)findViewById(R.id.listTitle);
        mList = (LinearLayout)findViewById(R.id.listContents);
        mDimen = getResources().getDimensionPixelSize(R.dimen.horizontal_list_item_image_size);
        mMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_list_item_margin);
        mLoader = findViewById(R.id.loader);
        // An empty listener still makes the loader clickable, so taps on it are consumed there
        // instead of reaching this view's own click listener.
        mLoader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A null collection is ignored and leaves the previous binding in place. Unlike setStore, this
     * builds a new StreamController directly rather than looking one up for the stream.
     */
    public void setCollection(final Collection coll) {
        if (coll != null) {
            if (mController != null) {
                // The old controller's completion callback will no longer arrive, so a loader it
                // showed is hidden here.
                mLoader.setVisibility(GONE);
                mController.unregisterListener(this);
            }
            mStream = coll.getStream();
            mController = new StreamController(mStream);
            mController.registerListener(this);
            setTitle(coll.getTitle());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventManager.getInstance().postEvent(new CollectionSelectedEvent(coll));
                }
            });
            refresh();
        }
    }
    
    public void setStore(final Store store) {
        if (store != null) {
            if (mController != null) {
                mLoader.setVisibility(GONE);
                mController.unregisterListener(this);
            }
            mStream = store.getStream();
            // Assumes the controller registered for a stream is a StreamController; any other type
            // fails the cast.
            mController = (StreamController)BaseController.getControllerForModel(mStream);
            mController.registerListener(this);
            setTitle(store.getDisplay());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A store with no subdepartments is reported as a subdepartment selection;
                    // otherwise it is reported as a department selection.
                    List<Store> subs = TaxonomyManager.getInstance().getSubdepartments(store);
                    if (subs.size() == 0) {
                        EventManager.getInstance().postEvent(new SubdepartmentSelectedEvent(store));
                    } else {
                        EventManager.getInstance().postEvent(new DepartmentSelectedEvent(store));
                    }
                }
            });
            refresh();
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    private void refresh() {
        if (mStream != null) {
            mList.removeAllViews();
            List<String> results = mStream.getResults();
            // Caps the row at ten items. For example, 25 results show 10, and 3 results show 3.
            for (int i = 0; i < 10; i++) {
                if (i >= results.size()) {
                    break;
                }
                Posting p = DataStore.getInstance().getPosting(results.get(i));
                SimplePostingView item = new SimplePostingView(getContext());
                item.setPosting(p);
                mList.addView(item);
            }
            // An empty row stays visible while more items can load, so the loader has a place to
            // appear.
            if ((mList.getChildCount() == 0) && !mController.hasMoreItems()) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }


            // Runs after the current UI work finishes. If the row is still empty and the
            // controller has more items, updateModel starts a load, and its completion leads back
            // into refresh.
            mList.post(new Runnable() {
                @Override
                public void run() {
                    int count = mList.getChildCount();
                    if (count == 0 && mController.hasMoreItems()) {
                        mController.updateModel();
                    }
                }
            });
        }
    }

    @Override
    public void onUpdateStarted() {
        mLoader.setVisibility(VISIBLE);
    }

    @Override
    public void onUpdateComplete() {
        // The loader is hidden before rebuilding, so a refresh that hides this view leaves no
        // loader behind.
        mLoader.setVisibility(GONE);
        refresh();
    }

}
