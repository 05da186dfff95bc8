package com.seltetra.uiwidget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class UiImageUtils {
    /**
     * Shows the placeholder when url is empty, else loads url with Glide over it.
     */
    public static void loadImageView(Context context, ImageView imageView, String url, int placeholder) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholder);
        } else {
            Glide.with(context).load(url).placeholder(placeholder).into(imageView);
        }
    }
}
