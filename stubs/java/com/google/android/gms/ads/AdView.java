// Stand-in for Google Mobile Ads' banner view: no ad service here, so a loaded request shows a plain
// placeholder banner naming its keywords.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request) {
		setText("Ad: " + TextUtils.join(", ", request.keywords));
	}
}
