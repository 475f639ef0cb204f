/*
 * Runs the search screen, driven by event bus messages from its toolbar and results view. Text
 * changes either request typeahead suggestions or clear them when blank. Found suggestions are
 * stored through SearchSuggestions, and an update event re-runs the results view query with the
 * current text. A submitted search, a chosen autocomplete suggestion and a chosen recent search
 * each open DetailsActivity with a different intent action. mCurrentText is the state they share,
 * holding the latest typed text.
 */
package com.fenreria.fenreria.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import com.cloudinary.utils.StringUtils;
import com.squareup.otto.Subscribe;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.view.SearchRecyclerView;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.analytics.YDAnalytics;
import com.fenreria.fenreria.utility.events.AutocompleteSearchSuggestionSelectedEvent;
import com.fenreria.fenreria.utility.events.AutocompleteSuggestionsFoundEvent;
import com.fenreria.fenreria.utility.events.RecentSearchSuggestionSelectedEvent;
import com.fenreria.fenreria.utility.events.SearchSubmittedEvent;
import com.fenreria.fenreria.utility.events.SearchSuggestionsUpdatedEvent;
import com.fenreria.fenreria.utility.events.SearchTextChangedEvent;
import com.fenreria.fenreria.utility.search.SearchSuggestions;
import com.fenreria.fenreria.utility.search.SearchSuggestionsProvider;
import com.fenreria.fenreria.utility.search.TypeaheadClient;
import com.fenreria.fenreria.views.SearchToolbar;

public class SearchActivity extends YDActivity {

    /**
     * Content URI from the suggestions provider authority and the standard suggestion query path.
     */
    protected static final Uri URI = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    protected SearchRecyclerView mRecyclerView;

    protected SearchToolbar mToolbar;

    protected SearchView mSearchView = null;

    /**
     * Latest text from SearchTextChangedEvent; it stays null until the first change, so submitting
     * before typing opens nothing.
     */
    protected String mCurrentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        SearchSuggestions sug = new SearchSuggestions(this, SearchSuggestionsProvider.AUTHORITY);
        // Drops typeahead suggestions left from an earlier session so only recent ones show at
        // first.
        sug.clearTypeaheadSuggestions();

        mRecyclerView = (SearchRecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventManager.getInstance().registerForUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventManager.getInstance().unregisterForUpdates(this);
    }

    @Override
    public void setupActionBar() {
        // Uses the layout's SearchToolbar instead of the base action bar setup, and its icon acts
        // as back.
        mToolbar = (SearchToolbar) findViewById(R.id.toolbar);
        mToolbar.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSearchTextChanged(SearchTextChangedEvent event) {
        mCurrentText = event.getNewText();

        // Blank text clears the stored typeahead suggestions instead of querying. Other text
        // starts a request whose results come back as AutocompleteSuggestionsFoundEvent.
        if (StringUtils.isBlank(mCurrentText)) {
            SearchSuggestions sug = new SearchSuggestions(SearchActivity.this, SearchSuggestionsProvider.AUTHORITY);
            sug.clearTypeaheadSuggestions();
        } else {
            TypeaheadClient.getInstance().getTypeaheadSuggestions(mCurrentText);
        }

        // The results view is re-queried at once, whichever branch ran.
        mRecyclerView.setQueryString(event.getNewText());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSearchExecuted(SearchSubmittedEvent event) {
        if (null != mCurrentText) {
            Intent i = new Intent(SearchActivity.this, DetailsActivity.class);
            i.setAction(Intent.ACTION_SEARCH);
            // The query is trimmed before it goes to DetailsActivity under the standard search
            // action and key.
            i.putExtra(SearchManager.QUERY, mCurrentText.trim());
            startActivity(i);
            YDAnalytics.getInstance().trackSearch(SearchActivity.this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAutocompleteSuggestions(AutocompleteSuggestionsFoundEvent event) {
        SearchSuggestions sug = new SearchSuggestions(SearchActivity.this, SearchSuggestionsProvider.AUTHORITY);
        // Stores the suggestions through the provider; the view refreshes in
        // onSearchSuggestionsUpdated.
        sug.addAutocompleteSuggestions(event.getSuggestions());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSearchSuggestionsUpdated(SearchSuggestionsUpdatedEvent event) {
        // Re-runs the view's query with the current text so newly stored suggestions appear.
        mRecyclerView.setQueryString(mCurrentText);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAutocompleteSuggestionSelected(AutocompleteSearchSuggestionSelectedEvent event) {
        Intent i = new Intent(this, DetailsActivity.class);
        // Typeahead and recent picks use their own actions and the "Details.Query" key rather than
        // ACTION_SEARCH, so the intent action tells the source apart. They pass the suggestion
        // text instead of mCurrentText.
        i.setAction("com.fenreria.fenreria.ACTION_TYPEAHEAD_SEARCH");
        i.putExtra("Details.Query", event.getSuggestionQueryText());
        startActivity(i);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onRecentSuggestionSelected(RecentSearchSuggestionSelectedEvent event) {
        Intent i = new Intent(this, DetailsActivity.class);
        // Same as the typeahead path, differing only in its action.
        i.setAction("com.fenreria.fenreria.ACTION_RECENT_SEARCH");
        i.putExtra("Details.Query", event.getSuggestionQueryText());
        startActivity(i);
    }
}
