/*
 * A rating bar that also implements the ads library's Rating interface, so native ad code can set
 * and read a star rating on an ordinary AppCompat rating bar.
 */
package com.prisaro.counter.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.yandex.mobile.ads.nativeads.Rating;

public class MyRatingView extends AppCompatRatingBar implements Rating {

    public MyRatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRatingView(Context context) {
        super(context);
    }

    /**
     * Both overrides simply forward to the rating bar's own storage and drawing.
     */
    @Override
    public void setRating(float rating) {
        super.setRating(rating);
    }

    @Override
    public float getRating() {
        return super.getRating();
    }
}
