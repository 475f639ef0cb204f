/*
 * Turns rows of a search-suggestion cursor into RecyclerView items of two kinds: autocomplete
 * suggestions and recent searches. Each row's SearchManager content-type column decides the kind.
 * getItemViewType reads it so onCreateViewHolder can build the right holder, and onBindViewHolder
 * reads it again to cast that holder and give it the row's text-1 column. The
 * CursorRecyclerViewAdapter base holds the cursor and hands it to onBindViewHolder, so the views
 * only line up with the holders when the content-type column holds 0 or 1.
 */
package com.fenreria.fenreria.activity.adapters;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenreria.fenreria.api.view.AutocompleteSearchSuggestionView;
import com.fenreria.fenreria.api.view.RecentSearchSuggestionView;
import com.fenreria.fenreria.views.adapters.CursorRecyclerViewAdapter;

public class SearchSuggestionsAdapter extends CursorRecyclerViewAdapter {
    /**
     * Kept so onCreateViewHolder can construct the item views.
     */
    private Context mContext;

    public SearchSuggestionsAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
    }

    public static class AutocompleteSuggestionViewHolder extends RecyclerView.ViewHolder {
        private AutocompleteSearchSuggestionView mView;
        public AutocompleteSuggestionViewHolder(View itemView) {
            super(itemView);

            // The cast holds because onCreateViewHolder only pairs this holder with an
            // AutocompleteSearchSuggestionView, for view type 0.
            mView = (AutocompleteSearchSuggestionView)itemView;
        }

        public void bind(String title) {
            mView.setText(title);
        }
    }

    public static class RecentSuggestionViewHolder extends RecyclerView.ViewHolder {
        private RecentSearchSuggestionView mView;
        public RecentSuggestionViewHolder(View itemView) {
            super(itemView);

            mView = (RecentSearchSuggestionView)itemView;
        }

        public void bind(String phrase) {
            mView.setText(phrase);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 means recent search and 0 means autocomplete, matching the content-type values that
        // getItemViewType returns; any other type yields null.
        if (1 == viewType) {
            return new RecentSuggestionViewHolder(new RecentSearchSuggestionView(mContext));
        } else if (0 == viewType) {
            return new AutocompleteSuggestionViewHolder(new AutocompleteSearchSuggestionView(mContext));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Both columns are looked up by name on every bind, so the cursor must expose
        // SUGGEST_COLUMN_CONTENT_TYPE and SUGGEST_COLUMN_TEXT_1.
        int type = cursor.getInt(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE));
        String title = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

        // 0: autocomplete suggestion, 1: recent search
        if (0 == type) {
            ((AutocompleteSuggestionViewHolder)holder).bind(title);
        } else if (1 == type) {
            ((RecentSuggestionViewHolder)holder).bind(title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        // Moving the shared cursor here changes its position as a side effect of merely asking for
        // a view type.
        cursor.moveToPosition(position);
        int columnIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE);
        return cursor.getInt(columnIndex);
    }
}
