/*
 * Loads images into ImageViews through Glide. Each public method builds a RequestOptions for one
 * display style and passes it to one of two private show overloads, one for a URL and one for a
 * drawable resource. All three use the same placeholder and error drawable, cache all variants on
 * disk and request high priority. makeCenterCrop crops the image to fill the view, while both
 * makeFitCenter overloads call fitCenter and then apply RoundedCorners with a radius of 10 pixels.
 */
package com.dalvevo.android.storage;

import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dalvevo.android.R;

public final class GlideUtil {

    /**
     * Glide is started from the view's own context; any exception, such as one from a null view,
     * is printed instead of thrown.
     */
    private static void show(String url, RequestOptions requestOptions, ImageView im) {
        try {
            Glide.with(im.getContext())
                    .load(url)
                    .apply(requestOptions)
                    .into(im);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void show(@DrawableRes int resourceId, RequestOptions requestOptions, ImageView im) {
        try {
            Glide.with(im.getContext())
                    .load(resourceId)
                    .apply(requestOptions)
                    .into(im);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error drawable matches the placeholder, so a failed load looks the same as one still in
     * progress.
     */
    public static void makeCenterCrop(ImageView im, String url) {
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_image_holder)
                .error(R.drawable.ic_image_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);
        show(url, requestOptions, im);
    }

    public static void makeFitCenter(ImageView im, String url) {
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .transform(new RoundedCorners(10))
                .placeholder(R.drawable.ic_image_holder)
                .error(R.drawable.ic_image_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);
        show(url, requestOptions, im);
    }

    public static void makeFitCenter(ImageView im, @DrawableRes int resId) {
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .transform(new RoundedCorners(10))
                .placeholder(R.drawable.ic_image_holder)
                .error(R.drawable.ic_image_holder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);
        show(resId, requestOptions, im);
    }
}
