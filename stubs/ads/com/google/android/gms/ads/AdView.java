// Stand-in for the ad SDK's banner view, which no registry here serves. It shows a plain "Ad"
// placeholder of banner height and reports to its listener: loaded after loadAd, opened on a tap.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener listener = new AdListener() {
	};

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onAdOpened();
			}
		});
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.getWidth() * density));
		setMinimumHeight((int) (size.getHeight() * density));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	/** Reports the banner as loaded afterwards, on the main thread. */
	public void loadAd(AdRequest request) {
		// Always reports loaded, unlike the real banner, which fetches an ad and may fail.
		post(new Runnable() {
			public void run() {
				listener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
