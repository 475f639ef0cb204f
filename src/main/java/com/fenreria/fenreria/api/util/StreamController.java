/*
 * Fills a Stream one page at a time by asking ApiClient for its data, and brackets each load with
 * BaseController start and completion notifications. On success the paging headers are applied and
 * StreamResult then adds ids. On failure the stream is marked finished and an ErrorEvent is
 * posted. The controller also builds the empty-state view from the stream's no-result type and
 * data.
 */
package com.fenreria.fenreria.api.util;

import android.content.Context;
import android.view.View;

import com.fenreria.fenreria.api.ApiClient;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.ErrorEvent;
import com.fenreria.fenreria.views.NoItemsBasicView;
import com.fenreria.fenreria.views.NoItemsLikedView;
import com.fenreria.fenreria.views.NoItemsPostedView;
import com.fenreria.fenreria.views.NoItemsRelevantView;
import com.fenreria.fenreria.views.NoItemsWishesView;
import com.fenreria.fenreria.views.NoItemsYerdledView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreamController extends BaseController {

    private Stream mStream;

    public StreamController(Stream stream) {
        mStream = stream;
        mListeners = new ArrayList<>();
    }

    @Override
    public void updateModel() {
        notifyUpdateStarted();
        ApiClient.getInstance().getStreamData(mStream, new Callback<StreamResult>() {
            @Override
            public void success(StreamResult streamResult, Response response) {
                // Headers update or end the paging token before the body adds ids, so listeners
                // notified just after see both changes together.
                mStream.processResponseHeaders(response.getHeaders());
                streamResult.process(mStream);
                notifyUpdateCompleted();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Marking the stream finished makes hasMoreItems return false after an error;
                // listeners are told the update is complete before the error event goes out.
                mStream.setNoResultsReturned();
                notifyUpdateCompleted();
                EventManager.getInstance().postEvent(new ErrorEvent(retrofitError));
            }
        });
    }

    /**
     * Notifies completion without any network call, so listeners see the cleared results at once.
     */
    public void resetStream() {
        mStream.reset();
        notifyUpdateCompleted();
    }

    public boolean hasMoreItems() {
        return mStream.hasMoreData();
    }

    public View getZeroStateView(Context context) {
        NoItemsBasicView view;
        // Types 1 to 5 pick a specific view. Any other value, including the 0 set by
        // Stream(String), falls through to the basic view.
        switch (mStream.mNoResultType) {
            case 1:
                view = new NoItemsLikedView(context);
                break;
            case 2:
                view = new NoItemsYerdledView(context);
                break;
            case 3:
                view = new NoItemsPostedView(context);
                break;
            case 4:
                view = new NoItemsRelevantView(context);
                break;
            case 5:
                view = new NoItemsWishesView(context);
                break;
            default:
                view = new NoItemsBasicView(context);
                break;
        }
        // Every branch produces a NoItemsBasicView subtype, so the stream's no-result Bundle is
        // applied the same way in all cases.
        view.setData(mStream.mNoResultData);
        return view;
    }
}
