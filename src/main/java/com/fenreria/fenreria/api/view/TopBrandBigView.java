/*
 * Shows a brand's background image at full size and, when tapped, posts a TopBrandSelectedEvent
 * carrying the brand given to setBrand.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.taxonomy.Brand;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.ImageUtils;
import com.fenreria.fenreria.utility.events.TopBrandSelectedEvent;

public class TopBrandBigView extends FrameLayout {

	private ImageView mBackground;
	private Brand mBrand;

	public TopBrandBigView(Context context) {
		super(context);
		init();
	}

	public TopBrandBigView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopBrandBigView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.top_brand_big, this);

		mBackground = (ImageView) findViewById(R.id.background);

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
		// The brand is dereferenced for its background URL, so it must not be null; the image is
		// loaded through the shared item-image helper.
		ImageUtils.loadItemImage(getContext(), mBrand.getBackgroundUrl(), mBackground);
	}
}
