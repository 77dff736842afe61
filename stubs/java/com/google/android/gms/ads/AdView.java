/* Stand-in for Google's AdView (stubs/, see README): a TextView that shows a grey "Ad" placeholder once loadAd is called. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFDDDDDD);
        setTextColor(0xFF333333);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
