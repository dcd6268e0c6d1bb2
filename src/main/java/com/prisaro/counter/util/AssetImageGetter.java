/*
 * Supplies inline images for Html text rendering by loading the named file from the app's assets
 * and returning it as a 16dp square bitmap. The context and the size limits live in static fields,
 * so each new instance replaces them for all instances.
 */
package com.prisaro.counter.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Html;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class AssetImageGetter implements Html.ImageGetter {

    private static Context context;

    private static int maxWidth;

    private static int maxHeight;

    public AssetImageGetter(Context context) {
        AssetImageGetter.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        // The limits are half the screen: a 1080x1920 display gives maxWidth 540 and maxHeight
        // 960.
        AssetImageGetter.maxHeight = (int)Math.round(heightPixels * 0.5);
        AssetImageGetter.maxWidth = (int)Math.round(widthPixels * 0.5);
    }

    @Override
    public Drawable getDrawable(String source) {
        BitmapDrawable bitmapDrawable = null;

        try {
            // Sources arrive URL-encoded, so "icons/a%20b.png" opens the asset "icons/a b.png".
            InputStream inputStream =
                    context.getAssets().open(URLDecoder.decode(source, "UTF-8"));
            // Calculation for image scale
            final float densityMultiplier = context.getResources().getDisplayMetrics().density;

            // This is 16dp rounded to pixels: density 2.0 gives 16*2+0.5 = 32.5, truncated to 32.
            int h= (int)(16*densityMultiplier + 0.5f);
            int w= (int)(16*densityMultiplier + 0.5f);

            bitmapDrawable = (BitmapDrawable) BitmapDrawable
                    .createFromStream(inputStream, null);
            inputStream.close();
            ScaleDrawable scaleDrawable =
                    new ScaleDrawable(bitmapDrawable, 0,w, h);
            // Wrapping resets the bounds to the wrapper's empty ones, so they are set after it.
            bitmapDrawable.setBounds(0, 0, w, h);

            // The bitmap itself is returned, carrying the bounds Html uses to size it; an
            // IOException leads to null instead.
            return scaleDrawable.getDrawable();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
