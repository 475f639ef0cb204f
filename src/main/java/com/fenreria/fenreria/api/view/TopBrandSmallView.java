/*
 * Shows a brand's icon and name and, when tapped, posts a TopBrandSelectedEvent carrying the brand
 * given to setBrand.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.taxonomy.Brand;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.TopBrandSelectedEvent;

public class TopBrandSmallView extends FrameLayout {

	private ImageView mImage;
	private TextView mLabel;
	private Brand mBrand;

	public TopBrandSmallView(Context context) {
		super(context);
		init();
	}

	public TopBrandSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopBrandSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.top_brand_small, this);

		mImage = (ImageView) findViewById(R.id.iconImage);
		mLabel = (TextView) findViewById(R.id.brandName);

		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The event carries whatever brand is set at tap time, which is null before
				// setBrand is called.
				EventManager.getInstance().postEvent(new TopBrandSelectedEvent(mBrand));
			}
		});
	}

	public void setBrand(Brand brand) {
		mBrand = brand;
		// The brand is dereferenced for its name and icon URL, so it must not be null; the name is
		// set before the icon load starts.
		mLabel.setText(mBrand.getName());
		ImageUtils.loadItemImage(getContext(), mBrand.getIconUrl(), mImage);
	}
}
