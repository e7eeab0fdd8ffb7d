package app.telrevik.Thermometereco;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows how to use the app. Opened from the options menu of tempMeter.
 */
public class myUsage extends Activity {
	/** The layout shown; myAbout shows its own. */
	protected int layout = R.layout.usage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
	}

	@Override
	public void onPause() {
		// Unless tempMeter.no_anim is set, the same transition pair is requested on pause and on
		// resume alike.
		if (!tempMeter.no_anim) {
			overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!tempMeter.no_anim) {
			overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		}
		super.onResume();
	}
}
