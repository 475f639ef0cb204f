package com.fenreria.fenreria.utility;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads the avatars of the feedback screen. Unlike ImageUtils.loadItemImage it leaves the view's
 * visibility alone: FeedbackActivity marks a collapsed reply by its GONE giver image.
 */
public class ImageUtilsFeedback {

    public static void loadItemImage(Context context, String imageUrl, ImageView imageView) {
        ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageUtils.getProfileImageOptions(context));
    }
}
