// Stand-in for the snowfall library's SnowfallView (com.jetradarmobile.snowfall, not served by any
// registry): a plain empty View that a layout can inflate; the code only shows or hides it.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SnowfallView extends View {

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
