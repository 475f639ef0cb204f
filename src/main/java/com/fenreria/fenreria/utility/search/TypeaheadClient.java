/*
 * Fetches autocomplete suggestions for a query string from a remote type-ahead endpoint and
 * publishes them as an event instead of returning them. A single lazily created instance holds a
 * Retrofit service, built on the base URL from the app's resources, and one shared callback. Each
 * getTypeaheadSuggestions call sends an asynchronous GET, and on success the callback posts
 * AutocompleteSuggestionsFoundEvent through EventManager for subscribers.
 */
package com.fenreria.fenreria.utility.search;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.AutocompleteSuggestionsFoundEvent;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class TypeaheadClient {

    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.BASIC;

    private interface TypeaheadService {
        @GET( "/v0/type-ahead" )
        void getSuggestions( @Query( "q" ) String query, Callback<List<AutocompleteSuggestion>> callback );
    }

    private TypeaheadService mClient;

    private Callback<List<AutocompleteSuggestion>> mCallback;

    private static TypeaheadClient mInstance;

    /**
     * The lock with a second null check stops two threads that both saw null from each building a
     * client.
     */
    public static TypeaheadClient getInstance() {
        if (mInstance == null) {
            synchronized (TypeaheadClient.class) {
                if (mInstance == null) {
                    mInstance = new TypeaheadClient();
                }
            }
        }
        return mInstance;
    }

    private TypeaheadClient() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint( FenreriaApp.getAppContext().getString( R.string.typeahead_root ) )
                .setLogLevel(LOG_LEVEL)
                .build();
        mClient = adapter.create( TypeaheadService.class );
        // One callback serves every request, so results from overlapping queries arrive as
        // separate events, and a failure posts no event.
        mCallback = new Callback<List<AutocompleteSuggestion>>() {
            @Override
            public void success( List<AutocompleteSuggestion> autocompleteSuggestions, Response response ) {
                EventManager.getInstance().postEvent( new AutocompleteSuggestionsFoundEvent( autocompleteSuggestions ) );
            }

            @Override
            public void failure( RetrofitError error ) {

            }
        };
    }

    public void getTypeaheadSuggestions( String query ) {
        // Sends the text as the q parameter, for example /v0/type-ahead?q=cof under the configured
        // root.
        mClient.getSuggestions( query, mCallback );
    }

}
