/*
 * Shows a subdepartment's display name and, when tapped, posts a SubdepartmentSelectedEvent that
 * carries the Store last given to setSubdepartment.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.taxonomy.Store;
import com.fenreria.fenreria.utility.EventManager;
import com.fenreria.fenreria.utility.events.SubdepartmentSelectedEvent;

public class SubdepartmentView extends RelativeLayout {

	private TextView mLabel;
	private Store mSubdepartment;

	public SubdepartmentView(Context context) {
		super(context);
		init();
	}

	public SubdepartmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SubdepartmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.subdepartment_view, this);

		mLabel = (TextView) findViewById(R.id.label);

		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The event carries whatever Store is set at tap time, which is null before
				// setSubdepartment is called.
				EventManager.getInstance().postEvent(new SubdepartmentSelectedEvent(mSubdepartment));
			}
		});
	}

	public void setSubdepartment(Store subdepartment) {
		mSubdepartment = subdepartment;
		// The store is dereferenced here, so it must not be null.
		mLabel.setText(mSubdepartment.getDisplay());
	}

	/**
	 * Changes only the text; the Store stays the same, so a tap still reports the previous store.
	 */
	public void setLabel(String label) {
		mLabel.setText(label);
	}
}
