// Stand-in for the ad SDK's listener, which no registry here serves. Each event the stand-in
// reports does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
