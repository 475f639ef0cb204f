/*
 * Shows one review row. setReview stores the review, and refresh fills a thumbs-up or thumbs-down
 * icon, the reviewer's picture, badge and name, the reviewed item's title, a date and the message.
 * A missing reviewer or item blanks those parts instead of failing. The date drops the year when
 * the review falls in the current year.
 */
package com.fenreria.fenreria.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.fenreria.R;
import com.fenreria.fenreria.api.controller.BaseController;
import com.fenreria.fenreria.api.controller.UserController;
import com.fenreria.fenreria.api.model.Review;
import com.fenreria.fenreria.api.model.User;
import com.fenreria.fenreria.utility.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReviewView extends LinearLayout {

    /**
     * Both formatters are static and shared, and refresh chooses one per review.
     */
    private static SimpleDateFormat currentYearFormatter = new SimpleDateFormat("MMM d");
    private static SimpleDateFormat defaultYearFormatter = new SimpleDateFormat("MMM d, yyyy");

    private Review mReview;
    private ImageView ratingType, userImage, levelBadge;
    private TextView itemTitle, reviewerName, reviewDate, reviewMessage;

    public ReviewView(Context context) {

        super(context);
        init();
    }

    public ReviewView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public ReviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.review_view, this);

        ratingType = (ImageView) findViewById(R.id.feedbackIcon);
        userImage = (ImageView) findViewById(R.id.userImage);
        levelBadge = (ImageView) findViewById(R.id.levelBadge);
        itemTitle = (TextView) findViewById(R.id.itemTitle);
        reviewerName = (TextView) findViewById(R.id.reviewerName);
        reviewDate = (TextView) findViewById(R.id.reviewDate);
        reviewMessage = (TextView) findViewById(R.id.reviewText);

    }

    public void refresh() {

        if (mReview != null) {

            ratingType.setImageResource(mReview.isPositive() ? R.drawable.ic_thumbs_up : R.drawable.ic_thumbs_down);

            if (mReview.getReviewingUser() == null) {

                // INVISIBLE keeps the space of the picture and badge, so rows with and without a
                // reviewer line up.
                userImage.setVisibility(View.INVISIBLE);
                levelBadge.setVisibility(View.INVISIBLE);
                reviewerName.setText("");

            } else {

                userImage.setVisibility(View.VISIBLE);
                levelBadge.setVisibility(View.VISIBLE);

                User user = mReview.getReviewingUser();
                // The badge is drawn by the reviewer's UserController, which is looked up again on
                // every refresh.
                UserController controller = (UserController) BaseController.getControllerForModel(user);

                ImageUtils.loadSmallProfileImage(getContext(), user.getPictureUrl(), userImage);
                controller.setUserBadge(levelBadge);

                reviewerName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
            }

            if (mReview.getItem() == null) {

                itemTitle.setText("");

            } else {

                itemTitle.setText(mReview.getItem().getTitle());
            }

            // getCreatedAt is in seconds and returns a long, so 1,500 s becomes 1,500,000 ms with
            // no int overflow.
            Calendar createdAtDate = new GregorianCalendar();
            createdAtDate.setTimeInMillis(mReview.getCreatedAt() * 1000L);

            Calendar currentDate = new GregorianCalendar();

            // Both calendars use the device's default time zone. A review from the current year
            // shows only month and day, and an older one adds the year.
            SimpleDateFormat formatter = (createdAtDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) ? currentYearFormatter : defaultYearFormatter;
            // The year is tested using the getCreatedAt seconds, but the displayed text is
            // formatted from getCreatedAtDate.
            reviewDate.setText(formatter.format(mReview.getCreatedAtDate()));
            reviewMessage.setText(mReview.getMessage());
        }
    }

    public void setReview(Review review) {

        mReview = review;
        refresh();
    }
}
