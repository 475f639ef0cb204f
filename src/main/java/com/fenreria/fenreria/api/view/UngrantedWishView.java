/*
 * Shows one wish as a tappable row, with its terms laid out by a SplitableTextView and a two-step
 * delete. Tapping the row posts a WishSelectedEvent. Tapping the delete icon fades in a delete
 * label, and tapping that label posts a DeleteWishEvent through EventManager. setWish stores the
 * wish and calls refresh, which redraws the terms and resets the delete controls, so a reused row
 * never keeps a half-finished delete.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.model.Wish;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.DeleteWishEvent;
import com.fenreria.fenreria.utility.events.WishSelectedEvent;
import com.fenreria.fenreria.views.SplitableTextView;
import com.fenreria.fenreria.views.UngrantedWishTerm;

public class UngrantedWishView extends RelativeLayout {
	private Wish mWish;
	private SplitableTextView mWishTerms;
	private View mDeleteButton;
	private View mDeleteText;
	private Animation mAnim;

	public UngrantedWishView(Context context) {
		super(context);
		init();
	}

	public UngrantedWishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UngrantedWishView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.unfulfilled_wish, this);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that arrive before setWish are ignored, since there is no wish to select
				// yet.
				if (mWish != null) {
					EventManager.getInstance().postEvent(new WishSelectedEvent(mWish));
				}
			}
		});

		mWishTerms = (SplitableTextView) findViewById(R.id.termContainer);
		// Each term string becomes its own UngrantedWishTerm child, built by this provider when
		// SplitableTextView lays out the text.
		mWishTerms.setProvider(new SplitableTextView.TextViewProvider() {

			@Override
			public View getView(String term) {
				UngrantedWishTerm mRow = new UngrantedWishTerm(getContext());
				mRow.setText(term);
				return mRow;
			}

		});
		mWishTerms.setMaxLines(2);

		mDeleteText = findViewById(R.id.deleteText);
		mDeleteText.setVisibility(View.INVISIBLE);
		mDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventManager.getInstance().postEvent(new DeleteWishEvent(mWish));
			}
		});

		mDeleteButton = findViewById(R.id.imageDelete);
		mDeleteButton.setVisibility(View.VISIBLE);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mAnim is assigned further down in init, but this runs only on a click, which
				// comes after init has finished.
				mDeleteText.startAnimation(mAnim);
			}
		});

		mAnim = new AlphaAnimation(0f, 1f);
		mAnim.setDuration(250L);
		mAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// The swap happens when the fade starts rather than when it ends, so the label
				// fades in from alpha 0 while the icon vanishes at once.
				mDeleteText.setVisibility(View.VISIBLE);
				mDeleteButton.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	public void setWish(Wish wish) {
		mWish = wish;
		refresh();
	}

	public void refresh() {
		// Requires setWish to have been called, because mWish is dereferenced without a null
		// check.
		mWishTerms.setText(mWish.getDisplayValues());

		// Puts the delete controls back to their first step: icon showing, label hidden.
		mDeleteButton.setVisibility(VISIBLE);
		mDeleteText.setVisibility(INVISIBLE);
	}
}
