/*
 * Lists saved draft postings with a thumbnail and title, and supports a multi-select mode. In the
 * default mode a tap or long press is reported to the owner through the Handler passed in. In
 * highlight mode a tap toggles a draft in mSelected, which onBindViewHolder reads back to set each
 * checkbox. The owner switches modes with enableHighlights and disableHighlights and reads the
 * choice with getSelectedDrafts.
 */
package com.fenreria.fenreria.activity.adapters;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.fenreria.fenreria.R;
import com.fenreria.fenreria.FenreriaApp;
import com.fenreria.fenreria.api.model.EditablePosting;
import com.fenreria.fenreria.utility.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftsAdapter extends RecyclerView.Adapter<DraftsAdapter.ViewHolder> {

    private static final int MODE_DEFAULT = 0;
    private static final int MODE_HIGHLIGHT = 1;
    private List<EditablePosting> mData;
    private List<EditablePosting> mSelected;
    private Handler mHandler;
    /**
     * Either MODE_DEFAULT or MODE_HIGHLIGHT; it decides both checkbox visibility and what a tap
     * does.
     */
    private int mMode;

    public DraftsAdapter(List<EditablePosting> postings, Handler handler) {
        mSelected = new ArrayList<>();
        mData = postings;
        mHandler = handler;
        mMode = MODE_DEFAULT;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView itemTitle;
        CheckBox checkbox;

        public ViewHolder(View v) {
            super(v);
            itemImage = (ImageView) v.findViewById(R.id.itemImage);
            itemTitle = (TextView) v.findViewById(R.id.headerMain);
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.draft_item_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The long-press listener is set once per holder because it does not depend on the item;
        // dispatchMessage runs the Handler's handling straight away on this thread instead of
        // posting to its queue.
        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // message 2: a draft was long pressed
                mHandler.dispatchMessage(mHandler.obtainMessage(2));
                // Returning true consumes the long press, so the same touch is not also delivered
                // as a click.
                return true;
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final EditablePosting item = mData.get(position);
        if(item != null) {
            List<String> photos = item.getPhotoUrls();
            // An uploaded photo url takes priority; only when there is none is the first raw local
            // image decoded from its file path.
            if(photos.size() > 0) {
                // if the image has been uploaded and available
                ImageUtils.loadItemImage(FenreriaApp.getAppContext(), photos.get(0), holder.itemImage);
            } else {
                // if the image has not been uploaded, load from the local file
                List<String> rawImages = item.getRawImages();
                holder.itemImage.setImageBitmap(BitmapFactoryInstrumentation.decodeFile(rawImages.get(0)));
            }

            holder.checkbox.setVisibility(mMode == MODE_DEFAULT ? View.GONE : View.VISIBLE);
            // Views are recycled, so the checked state is restored from mSelected on every bind
            // and not kept in the view.
            holder.checkbox.setChecked(mSelected.contains(item));

            // Set the text. If without a name, give it one.
            String bannerText = StringUtils.isBlank(item.getTitle()) ? "Untitled" : item.getTitle();
            holder.itemTitle.setText(bannerText);

            // The listener is set on every bind because it captures this row's item, position and
            // holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(MODE_HIGHLIGHT == mMode) {
                        // Membership uses contains and remove, so selection follows
                        // EditablePosting equality.
                        if(mSelected.contains(item)) {
                            mSelected.remove(item);
                            holder.checkbox.setChecked(false);
                        } else {
                            mSelected.add(item);
                            holder.checkbox.setChecked(true);
                        }
                    } else {
                        // message 1: open the draft at this position
                        mHandler.dispatchMessage(mHandler.obtainMessage(1, position, 0));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * This enables the highlighting mode as if the user long pressed an item.
     */
    public void enableHighlights() {
        mMode = MODE_HIGHLIGHT;
        notifyDataSetChanged();
    }

    /**
     * This disables the highlighting mode as if the user deselects all items.
     */
    public void disableHighlights() {
        mMode = MODE_DEFAULT;
        mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list the adapter edits, so disableHighlights also empties the list a caller
     * holds.
     */
    public List<EditablePosting> getSelectedDrafts() {
        return mSelected;
    }
}
