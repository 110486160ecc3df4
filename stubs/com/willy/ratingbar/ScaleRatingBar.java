// Stand-in for the rating-bar library's ScaleRatingBar (com.willy.ratingbar, not served by any
// registry): the platform RatingBar, which a layout can inflate; getRating/setRating are inherited.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
