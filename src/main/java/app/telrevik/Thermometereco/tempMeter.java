/*
 * Shows a thermometer screen with an indoor reading, taken from the ambient temperature sensor or,
 * when the device has none, from battery broadcasts, and an outdoor reading fetched over HTTP from
 * a forecast service for the stored location. Sensor events, battery broadcasts and finished
 * fetches each store their value in a field and run mUpdate, which calls updateUi to redraw the
 * digital text, the scale of the alcohol column and the background. Two radio buttons choose the
 * mode through set: radio1 shows indoor values, while radio2 sets out and runs updateForecast.
 * updateForecast chains loadLocation into loadWeb when no coordinates are stored, and each failure
 * flag the fetch leaves set switches the screen back to indoor mode. onStart reloads preferences,
 * rebuilds the refresh timer and, on KitKat and later, can start a loop that reapplies immersive
 * mode once a second.
 */
package app.telrevik.Thermometereco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the SensorEventListener for the ambient sensor and the LocationListener for network
 * fixes; onCreate registers both and onDestroy removes both.
 */
public class tempMeter extends Activity implements SensorEventListener,
		LocationListener {

	/**
	 * Static, so the value outlives this instance; menu choices and the back press set it, and
	 * onPause/onResume play the custom transition only while it is false.
	 */
	public static boolean no_anim = false;
	/**
	 * Mode flag, true for the outdoor view. Because it is static, onStart of a new instance
	 * restores the radio selection from it.
	 */
	public static boolean out = false;
	/**
	 * Static copy of the preference; iUpdate reposts itself only while this is true.
	 */
	public static boolean set_fullscreen = true;
	private LinearLayout ParentWindow;
	private LinearLayout meter;
	private LinearLayout meter1;
	private LinearLayout ad;
	private LinearLayout alcohol;
	/**
	 * Default display width in pixels, read once in onCreate; it stays 0 if that lookup throws,
	 * which gives zero-sized display text.
	 */
	private long width;
	/**
	 * Built anew in each onStart after any earlier timer is cancelled, so two refresh schedules
	 * never run at once.
	 */
	private Timer myTimer;
	/**
	 * Refresh period in milliseconds derived from set_refresh; 0 means no periodic refresh. A
	 * value that does not decode, or falls outside 1 to 5, keeps the previous period.
	 */
	private long seqrate;
	private TextView dis_in;
	private TextView dis_out;
	private Dialog disclaimer;
	private RadioButton radio1;
	private RadioButton radio2;
	/**
	 * Indoor readings from the battery and the ambient sensor, and the outdoor forecast. 25.01f in
	 * any of them means no reading yet and is shown as dashes.
	 */
	private float batteryTemperature;
	private float sensorTemperature;
	private float outdoorTemperature;
	private String set_background;
	private String set_refresh;
	private String set_liquid;
	/**
	 * Latitude and longitude both equal to 0 are read by updateForecast as no stored location.
	 */
	private float set_latitude;
	private float set_longitude;
	private String set_elevation;
	/**
	 * Parsed from set_elevation and clamped in onStart to -300..7000; it is sent as the msl
	 * parameter only when set_manual is true.
	 */
	private long elevation;
	private ProgressBar pBar;
	private AdView adView;
	/**
	 * The scale the previous column animation ended at. The next animation starts there, so the
	 * column moves from its last height; it starts at 0.
	 */
	private float lastLevel;
	/**
	 * Static, so it is shared by every instance; onDestroy unregisters only this instance as a
	 * listener.
	 */
	private static SensorManager sm;
	private static LocationManager locationManager;
	/**
	 * Forecast symbol code parsed from the server reply. It picks the weather background in
	 * updateUi.
	 */
	private int symbol = 0;
	/**
	 * Vertical scale for the alcohol column, computed in updateUi and clamped there to 0..1.1.
	 */
	private float level;
	private boolean set_fahrenheit = false;
	private boolean set_digital = false;
	private boolean set_manual = false;
	private boolean set_weather = true;
	private boolean set_screen = true;
	/**
	 * Set from the local hour only when a forecast reply parses; it then picks the night drawables
	 * in updateUi.
	 */
	private boolean is_night = false;
	/**
	 * Reset at each forecast fetch, except providerDisabled, which follows the provider enabled
	 * state.
	 */
	private boolean noReply = false;
	private boolean providerDisabled = false;
	private boolean badReply = false;
	private boolean noLocation = false;
	private boolean noSensor = false;
	/**
	 * Base address of the forecast service; callWebService appends the query string to it.
	 */
	private String URL = "http://api.yr.no/weatherapi/locationforecast/1.9/";
	/**
	 * Sent as a request header on each forecast call.
	 */
	private String deviceId = "Thermometer_app";
	/**
	 * Last reply body. It is kept across calls, so a failed request does not clear it.
	 */
	private String result = "";

	/**
	 * Created with the activity on the main thread, so the timer task posts forecastUpdate here to
	 * run the fetch start on the UI thread, not on the Timer thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Drives the immersive-mode loop in iUpdate; onStart and onDestroy remove its pending
	 * callbacks.
	 */
	final Handler iHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// No titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Loads the AsyncTask class on the main thread before any task is created; any failure is
		// ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
		// Builds the banner in code and adds it to the Ad container; the listener below is set
		// after loadAd.
		ad = findViewById(R.id.Ad);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		ad.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		// Load the banner and listen for ad events
		adView.loadAd(adRequest);
		// Animates the ad container on ad events; opening an ad also vibrates for 33 ms.
		adView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				ad.startAnimation(AnimationUtils.loadAnimation(tempMeter.this,
						R.anim.ad));
			}

			public void onAdOpened() {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(33);
				ad.startAnimation(AnimationUtils.loadAnimation(tempMeter.this,
						R.anim.ad1));
			}

			public void onAdLeftApplication() {
				ad.startAnimation(AnimationUtils.loadAnimation(tempMeter.this,
						R.anim.ad1));
			}

			public void onAdClosed() {
				ad.startAnimation(AnimationUtils.loadAnimation(tempMeter.this,
						R.anim.ad));
			}
		});
		ParentWindow = findViewById(R.id.Parent);
		alcohol = findViewById(R.id.alcohol);
		meter1 = findViewById(R.id.meter1);
		meter = findViewById(R.id.meter);
		radio1 = findViewById(R.id.radio1);
		radio2 = findViewById(R.id.radio2);
		pBar = findViewById(R.id.pBar);
		dis_in = findViewById(R.id.dis_in);
		dis_out = findViewById(R.id.dis_out);
		// Without an ambient sensor, battery broadcasts are used instead and noSensor makes
		// updateUi show batteryTemperature. ACTION_BATTERY_CHANGED is sticky, so the receiver gets
		// the last battery state soon after registering.
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
		if (sensors.isEmpty()) {
			registerReceiver(mBatInfoReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			noSensor = true;
		} else {
			sm.registerListener(this, sensors.get(0),SensorManager.SENSOR_DELAY_UI);
		}
		// getWidth is read once; its value sizes both LCD displays in onStart.
		try {
			Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			width = d.getWidth();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// Get location
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Network fixes are saved to preferences in onLocationChanged. updateForecast later
			// reads them from there.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Marks all three readings as missing until the first callback or fetch fills them.
		batteryTemperature = 25.01f;
		sensorTemperature = 25.01f;
		outdoorTemperature = 25.01f;
		// Shows the disclaimer only on first launch; declining it finishes the activity.
		Show_Disclaimer();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public void onStart() {
		super.onStart();
		// Preferences are read again on each start, so changes made in the Settings screen apply
		// on return.
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		set_fahrenheit = mPreferences.getBoolean("set_fahrenheit", false);
		set_fullscreen = mPreferences.getBoolean("set_fullscreen", true);
		set_background = mPreferences.getString("set_background", "1");
		set_digital = mPreferences.getBoolean("set_digital", false);
		set_weather = mPreferences.getBoolean("set_weather", true);
		set_manual = mPreferences.getBoolean("set_manual", false);
		set_screen = mPreferences.getBoolean("set_screen", true);
		set_refresh = mPreferences.getString("set_refresh", "1");
		set_liquid = mPreferences.getString("set_liquid", "1");
		set_latitude = mPreferences.getFloat("set_latitude", 0);
		set_longitude = mPreferences.getFloat("set_longitude", 0);
		set_elevation = mPreferences.getString("set_elevation", "0");
		try {
			elevation = Integer.parseInt(set_elevation);
		} catch (NumberFormatException nfe) {
			elevation = 0;
		}
		// For example, a stored "-500" becomes -300, "9000" becomes 7000, and "abc" becomes 0
		// through the catch above.
		if (elevation < -300)
			elevation = -300;
		if (elevation > 7000)
			elevation = 7000;

		// Keeps the screen on while the parent layout is shown, when set_screen is true.
		ParentWindow.setKeepScreenOn(set_screen);
		if (set_digital) {
			meter.setVisibility(View.GONE);
			meter1.setVisibility(View.VISIBLE);
		} else {
			meter.setVisibility(View.VISIBLE);
			meter1.setVisibility(View.GONE);
		}
		try {
			// Maps the stored choice 1 to 20 to a background drawable. Any other number leaves the
			// current background, and a non-numeric value is ignored.
			switch (Integer.decode(set_background)) {
			case 1:
				ParentWindow.setBackgroundResource(R.drawable.background);
				break;
			case 2:
				ParentWindow.setBackgroundResource(R.drawable.background1);
				break;
			case 3:
				ParentWindow.setBackgroundResource(R.drawable.background2);
				break;
			case 4:
				ParentWindow.setBackgroundResource(R.drawable.background3);
				break;
			case 5:
				ParentWindow.setBackgroundResource(R.drawable.background4);
				break;
			case 6:
				ParentWindow.setBackgroundResource(R.drawable.background5);
				break;
			case 7:
				ParentWindow.setBackgroundResource(R.drawable.background6);
				break;
			case 8:
				ParentWindow.setBackgroundResource(R.drawable.background7);
				break;
			case 9:
				ParentWindow.setBackgroundResource(R.drawable.background8);
				break;
			case 10:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_1__);
				break;
			case 11:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_2__);
				break;
			case 12:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_3__);
				break;
			case 13:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_4__);
				break;
			case 14:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_5__);
				break;
			case 15:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_6__);
				break;
			case 16:
				ParentWindow.setBackgroundResource(R.drawable.back_gradient_7__);
				break;
			case 17:
				ParentWindow.setBackgroundResource(R.drawable.back_pattern);
				break;
			case 18:
				ParentWindow.setBackgroundResource(R.drawable.background9);
				break;
			case 19:
				ParentWindow.setBackgroundResource(R.drawable.background10);
				break;
			case 20:
				ParentWindow.setBackgroundResource(R.drawable.background11);
				break;
			}
		} catch (NumberFormatException e) {
			/* invalid value, ignore */
		}
		try {
			// Choice 1 turns refresh off. Choice 2 gives 600000 ms (ten minutes), 3 gives 1800000
			// ms (thirty minutes), and 4 and 5 give 2600000 and 7800000 ms.
			switch (Integer.decode(set_refresh)) {
			case 1:
				seqrate = 0;
				break;
			case 2:
				seqrate = 600000;
				break;
			case 3:
				seqrate = 1800000;
				break;
			case 4:
				seqrate = 2600000;
				break;
			case 5:
				seqrate = 7800000;
				break;
			}
		} catch (NumberFormatException e) {
		}
		try {
			// Sets the tube and the column drawables as a matching pair, so the liquid style
			// always changes both together.
			switch (Integer.decode(set_liquid)) {
			case 1:
				meter.setBackgroundResource(R.drawable.thermometer);
				alcohol.setBackgroundResource(R.drawable.alcohol);
				break;
			case 2:
				meter.setBackgroundResource(R.drawable.thermometer1);
				alcohol.setBackgroundResource(R.drawable.alcohol1);
				break;
			case 3:
				meter.setBackgroundResource(R.drawable.thermometer2);
				alcohol.setBackgroundResource(R.drawable.alcohol2);
				break;
			case 4:
				meter.setBackgroundResource(R.drawable.thermometer3);
				alcohol.setBackgroundResource(R.drawable.alcohol3);
				break;
			}
		} catch (NumberFormatException ex) {
		}
		// onStart can run several times per instance, so the old schedule is stopped before a new
		// one is made.
		if (myTimer != null) {
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
		}
		// Clicking radio2 checks it, but the block below then checks one button from out and calls
		// set, so the final mode follows out.
		if (set_digital) {
			radio2.performClick();
		}
		// set either redraws at once for indoor mode or starts a forecast fetch for outdoor mode.
		if (out) {
			radio2.setChecked(true);
			set(radio2);
		} else {
			radio1.setChecked(true);
			set(radio1);
		}
		myTimer = new Timer();
		// Runs on the Timer thread, so it only posts forecastUpdate to mHandler, and only while
		// the outdoor button is checked.
		TimerTask refreshTask = new TimerTask() {
			public void run() {
				if (radio2.isChecked()) {
					mHandler.post(forecastUpdate);
				}
			}
		};
		// With seqrate 600000, the first refresh comes ten minutes after start and then every ten
		// minutes; with 0, nothing is scheduled.
		if (seqrate != 0) {
			myTimer.scheduleAtFixedRate(refreshTask, seqrate, seqrate);
		}
		// Both displays use the LCD font from assets at one twelfth of the screen width.
		dis_in.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
		dis_out.setTypeface(Typeface.createFromAsset(getAssets(), "lcd.ttf"));
		// Text size in pixels, one twelfth of the screen width. For example, 720 px wide gives
		// 60 px text.
		dis_in.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 12);
		dis_out.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 12);
		// Draws once with the freshly loaded settings before any reading arrives.
		mUpdate.run();
		// Pending iUpdate posts are removed first, so repeated starts never run two loops. With
		// fullscreen off, only the status bar flag is set, once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			iHandler.removeCallbacks(iUpdate);
			if(set_fullscreen){
				iHandler.post(iUpdate);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	public void onPause() {
		// no_anim is false after usage/settings navigation and true after about, exit or back,
		// which skips the custom transition.
		if (!no_anim) {
			overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		}
		// The banner is paused and resumed with the activity.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (!no_anim) {
			overridePendingTransition(R.anim.sv_app_enter, R.anim.sv_app_exit);
		}
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as on devices with an ambient sensor; the catch absorbs that.
		try {
			// unregister a previously registered battery receiver
			unregisterReceiver(mBatInfoReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Stops sensor and location callbacks so they no longer reach this destroyed activity.
		sm.unregisterListener(this);
		// Remove location listener
		locationManager.removeUpdates(this);
		// Stops the refresh schedule so no more forecastUpdate posts are made.
		if (myTimer != null) {
			myTimer.purge();
			myTimer.cancel();
			myTimer = null;
		}
		if (adView != null) {
			adView.destroy();
		}
		// Ends the immersive-mode loop, which would otherwise keep reposting itself every second.
		iHandler.removeCallbacks(iUpdate);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// About and exit set no_anim so no custom transition plays; usage and settings clear it so
		// the transition plays.
		switch (item.getItemId()) {
		case R.id.usage:
			no_anim = false;
			startActivity(new Intent(getBaseContext(), myUsage.class));
			return true;
		case R.id.settings:
			no_anim = false;
			startActivity(new Intent(getBaseContext(), Settings.class));
			return true;
		case R.id.about:
			no_anim = true;
			startActivity(new Intent(getBaseContext(), myAbout.class));
			return true;
		case R.id.exit:
			no_anim = true;
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void openOptionsMenu() {
		// On screens larger than SCREENLAYOUT_SIZE_LARGE, the whole screenLayout is replaced by
		// LARGE while the menu opens and is put back right after.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	// Catch back button
	@Override
	public void onBackPressed() {
		no_anim = true;
		super.onBackPressed();
	}

	/**
	 * Takes a View so it can serve as a layout click handler; it only opens the options menu.
	 */
	public void settings(View v) {
		openOptionsMenu();
	}

	/**
	 * Draws whichever mode out selects: the outdoor branch writes dis_out and may set a weather
	 * background, and the indoor branch restores the chosen background. Both then refresh dis_in
	 * and animate the column.
	 */
	private void updateUi() {
		if (out == true) {
			// Column scale is ((t + 32) / 82) ^ 1.1. For example, 20 °C gives (52/82)^1.1 ≈ 0.61,
			// 50 °C gives 1.0, and -32 °C gives 0.
			level = (float) Math.pow(((outdoorTemperature + 32f) / 82f), 1.1f);
			if (outdoorTemperature != 25.01f) {
				if (set_fahrenheit) {
					// Celsius to Fahrenheit with one decimal; 20.0 °C shows as "68.0 'F".
					dis_out.setText(String.format("%.1f", ((outdoorTemperature * 9f)
							/ 5f + 32f))
							+ " 'F");
				} else {
					dis_out.setText(String.format("%.1f", outdoorTemperature)
							+ " 'C");
				}
			} else {
				if (set_fahrenheit) {
					dis_out.setText("--.- 'F");
				} else {
					dis_out.setText("--.- 'C");
				}
			}
			// With weather backgrounds off, the background set earlier stays.
			if (set_weather == false) {
				// Disabled
			} else {
				// Night uses the underscore drawables. Any symbol not listed, including 0 when
				// nothing was parsed, leaves the background unchanged.
				if (is_night) {
					switch (symbol) {
					case 1:
					case 16:
					case 101:
						ParentWindow.setBackgroundResource(R.drawable.sun_);
						break;
					case 2:
					case 17:
					case 102:
						ParentWindow
								.setBackgroundResource(R.drawable.partlycloud_);
						break;
					case 3:
					case 103:
						ParentWindow
								.setBackgroundResource(R.drawable.partlycloud_);
						break;
					case 4:
						ParentWindow.setBackgroundResource(R.drawable.cloud_);
						break;
					case 5:
					case 18:
						ParentWindow.setBackgroundResource(R.drawable.rain_);
						break;
					case 6:
					case 22:
					case 30:
						ParentWindow
								.setBackgroundResource(R.drawable.rainthunder_);
						break;
					case 7:
					case 23:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 8:
					case 13:
					case 19:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 9:
					case 40:
						ParentWindow.setBackgroundResource(R.drawable.rain_);
						break;
					case 10:
					case 41:
						ParentWindow.setBackgroundResource(R.drawable.rain_);
						break;
					case 11:
					case 25:
						ParentWindow
								.setBackgroundResource(R.drawable.rainthunder_);
						break;
					case 12:
					case 26:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 14:
					case 21:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 27:
					case 43:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 15:
						ParentWindow.setBackgroundResource(R.drawable.fog_);
						break;
					case 20:
					case 42:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 24:
					case 46:
						ParentWindow.setBackgroundResource(R.drawable.rain_);
						break;
					case 28:
					case 44:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 29:
					case 45:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 31:
					case 47:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 32:
					case 48:
						ParentWindow.setBackgroundResource(R.drawable.sleet_);
						break;
					case 33:
					case 49:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 50:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					case 34:
					case 129:
						ParentWindow.setBackgroundResource(R.drawable.snow_);
						break;
					default:
						break;
					}
				} else {
					// Day uses the drawables without an underscore, and these distinguish more
					// cases than night (light cloud, light rain, snowstorm).
					switch (symbol) {
					case 1:
					case 16:
					case 101:
						ParentWindow.setBackgroundResource(R.drawable.sun);
						break;
					case 2:
					case 17:
					case 102:
						ParentWindow.setBackgroundResource(R.drawable.lightcloud);
						break;
					case 3:
					case 103:
						ParentWindow
								.setBackgroundResource(R.drawable.partlycloud);
						break;
					case 4:
						ParentWindow.setBackgroundResource(R.drawable.cloud);
						break;
					case 5:
					case 18:
						ParentWindow.setBackgroundResource(R.drawable.lightrain);
						break;
					case 6:
					case 22:
					case 30:
						ParentWindow
								.setBackgroundResource(R.drawable.rainthunder);
						break;
					case 7:
					case 23:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 8:
					case 13:
					case 19:
						ParentWindow.setBackgroundResource(R.drawable.snow);
						break;
					case 9:
					case 40:
						ParentWindow.setBackgroundResource(R.drawable.lightrain);
						break;
					case 10:
						ParentWindow.setBackgroundResource(R.drawable.rain);
						break;
					case 41:
						ParentWindow.setBackgroundResource(R.drawable.lightrain);
						break;
					case 11:
					case 25:
						ParentWindow
								.setBackgroundResource(R.drawable.rainthunder);
						break;
					case 12:
					case 26:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 14:
					case 21:
						ParentWindow
								.setBackgroundResource(R.drawable.snowstorm);
						break;
					case 27:
					case 43:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 15:
						ParentWindow.setBackgroundResource(R.drawable.fog);
						break;
					case 20:
					case 42:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 24:
					case 46:
						ParentWindow.setBackgroundResource(R.drawable.lightrain);
						break;
					case 28:
					case 44:
						ParentWindow.setBackgroundResource(R.drawable.snow);
						break;
					case 29:
					case 45:
						ParentWindow
								.setBackgroundResource(R.drawable.snowstorm);
						break;
					case 31:
					case 47:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 32:
					case 48:
						ParentWindow.setBackgroundResource(R.drawable.sleet);
						break;
					case 33:
					case 49:
						ParentWindow.setBackgroundResource(R.drawable.snow);
						break;
					case 50:
						ParentWindow
								.setBackgroundResource(R.drawable.snowstorm);
						break;
					case 34:
					case 129:
						ParentWindow
								.setBackgroundResource(R.drawable.snowstorm);
						break;
					default:
						break;
					}
				}
			}
		} else {
			// The indoor column follows the battery reading when there is no ambient sensor, and
			// the sensor reading otherwise.
			if (noSensor) {
				level = (float) Math.pow(((batteryTemperature + 32f) / 82f), 1.1f);
			} else {
				level = (float) Math.pow(((sensorTemperature + 32f) / 82f), 1.1f);
			}
			try {
				// Restores the user's background, replacing any weather background left from
				// outdoor mode.
				switch (Integer.decode(set_background)) {
				case 1:
					ParentWindow.setBackgroundResource(R.drawable.background);
					break;
				case 2:
					ParentWindow.setBackgroundResource(R.drawable.background1);
					break;
				case 3:
					ParentWindow.setBackgroundResource(R.drawable.background2);
					break;
				case 4:
					ParentWindow.setBackgroundResource(R.drawable.background3);
					break;
				case 5:
					ParentWindow.setBackgroundResource(R.drawable.background4);
					break;
				case 6:
					ParentWindow.setBackgroundResource(R.drawable.background5);
					break;
				case 7:
					ParentWindow.setBackgroundResource(R.drawable.background6);
					break;
				case 8:
					ParentWindow.setBackgroundResource(R.drawable.background7);
					break;
				case 9:
					ParentWindow.setBackgroundResource(R.drawable.background8);
					break;
				case 10:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_1__);
					break;
				case 11:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_2__);
					break;
				case 12:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_3__);
					break;
				case 13:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_4__);
					break;
				case 14:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_5__);
					break;
				case 15:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_6__);
					break;
				case 16:
					ParentWindow
							.setBackgroundResource(R.drawable.back_gradient_7__);
					break;
				case 17:
					ParentWindow.setBackgroundResource(R.drawable.back_pattern);
					break;
				case 18:
					ParentWindow.setBackgroundResource(R.drawable.background9);
					break;
				case 19:
					ParentWindow.setBackgroundResource(R.drawable.background10);
					break;
				case 20:
					ParentWindow.setBackgroundResource(R.drawable.background11);
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// dis_in is refreshed in both modes, so the indoor value stays current while the outdoor
		// view is shown.
		if (noSensor) {
			if (batteryTemperature != 25.01f) {
				if (set_fahrenheit) {
					dis_in.setText(String.format("%.1f", ((batteryTemperature * 9f)
							/ 5f + 32f))
							+ " 'F");
				} else {
					dis_in.setText(String.format("%.1f", batteryTemperature) + " 'C");
				}
			} else {
				if (set_fahrenheit) {
					dis_in.setText("--.- 'F");
				} else {
					dis_in.setText("--.- 'C");
				}
			}
		} else {
			if (sensorTemperature != 25.01f) {
				if (set_fahrenheit) {
					dis_in.setText(String.format("%.1f", ((sensorTemperature * 9f)
							/ 5f + 32f))
							+ " 'F");
				} else {
					dis_in.setText(String.format("%.1f", sensorTemperature) + " 'C");
				}
			} else {
				if (set_fahrenheit) {
					dis_in.setText("--.- 'F");
				} else {
					dis_in.setText("--.- 'C");
				}
			}
		}
		// Below -32 °C the base of the power is negative and Math.pow returns NaN, which becomes 0
		// here. Above about 58 °C the scale passes 1.1 and is capped.
		if (level < 0 || Float.isNaN(level))
			level = 0;
		if (level > 1.1f)
			level = 1.1f;
		// Scales only the Y axis, from lastLevel to level, pivoting at the bottom edge (1.0
		// relative) so the column grows upward. It decelerates over 2 s and fillAfter holds the
		// final height.
		Animation anim = new ScaleAnimation(1.0f, 1.0f, lastLevel, level,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.0f);
		anim.setDuration(2000);
		anim.setInterpolator(this, android.R.anim.decelerate_interpolator);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		alcohol.startAnimation(anim);
		// Saved so the next animation starts from this height.
		lastLevel = level;
		// An identity scale of 10 ms on meter with fillAfter; it changes no size.
		Animation anim1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim1.setDuration(10);
		anim1.setInterpolator(this,
				android.R.anim.accelerate_decelerate_interpolator);
		anim1.setFillEnabled(true);
		anim1.setFillAfter(true);
		meter.startAnimation(anim1);
	}

	/**
	 * Wraps updateUi so callbacks, tasks and onStart can all trigger a redraw the same way.
	 */
	final Runnable mUpdate = new Runnable() {
		public void run() {
			updateUi();
		}
	};

	/**
	 * Posted by the refresh timer to start a fetch on the UI thread, where AsyncTask tasks are
	 * created.
	 */
	final Runnable forecastUpdate = new Runnable() {
		public void run() {
			updateForecast();
		}
	};

	private void updateForecast() {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// providerDisabled is left alone, because it follows the provider state rather than one
		// fetch.
		noReply = false;
		badReply = false;
		noLocation = false;
		// Coordinates are read back from preferences, where onLocationChanged and loadLocation
		// store them.
		set_latitude = mPreferences.getFloat("set_latitude", 0);
		set_longitude = mPreferences.getFloat("set_longitude", 0);

		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
		// With no stored coordinates, loadLocation runs first and then starts loadWeb itself;
		// otherwise the fetch starts at once.
		if (set_latitude == 0 && set_longitude == 0) {
			new loadLocation().execute();
		} else {
			new loadWeb().execute();
		}
	}

	/**
	 * Indoor clears out and redraws at once. Outdoor sets out before the fetch, so the redraw in
	 * onPostExecute shows outdoor values unless a failure flag resets it.
	 */
	public void set(View view) {
		if (radio1.isChecked()) {
			out = false;
			mUpdate.run();
		}
		if (radio2.isChecked()) {
			out = true;
			updateForecast();
		}
	}

	/* Loading weather */
	private class loadWeb extends AsyncTask<String, Void, Void> {

		/**
		 * Runs on the UI thread before the background work; onPostExecute hides the bar again.
		 */
		protected void onPreExecute() {
			// Start progress bar
			pBar.setVisibility(View.VISIBLE);

		}

		/**
		 * Runs on a worker thread and writes outdoorTemperature, symbol, is_night and the flags;
		 * onPostExecute reads them on the UI thread once this returns.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// Check for location services
			if (!providerDisabled) {
				if (!noLocation) {
				String nodeValue = "";
				// Builds the query from the stored coordinates, for example "?lat=1.5;lon=2.5",
				// with ";msl=120" appended when manual elevation is on.
				if (set_manual == false) {
					nodeValue = callWebService("?lat=" + set_latitude + ";lon="
							+ set_longitude);
				} else {
					nodeValue = callWebService("?lat=" + set_latitude + ";lon="
							+ set_longitude + ";msl=" + elevation);
				}
				// Check for server reply
				try {
					// Because result is a field, an empty reply here means no request has
					// succeeded yet in this instance.
					if (nodeValue.equals("")) {
						noReply = true;
					}
				} catch (Exception ex) {
					noReply = true;
				}
				if (!noReply) {
					try {
						// Takes the first quoted value after the first "value=" as the
						// temperature, and the first quoted value after the first "number=" as the
						// symbol. Any missing token throws and sets badReply.
						int startIndex1 = nodeValue.indexOf("value=");
						// For a reply containing value="12.3", startIndex2 is the opening quote
						// and endIndex the closing one, so the substring parsed is 12.3. The same
						// steps on number="4" give symbol 4.
						int startIndex2 = nodeValue.indexOf("\"", startIndex1 + 1);
						int endIndex = nodeValue.indexOf("\"", startIndex2 + 1);
						outdoorTemperature = Float.valueOf(nodeValue.substring(
								startIndex2 + 1, endIndex));
						startIndex1 = nodeValue.indexOf("number=");
						startIndex2 = nodeValue.indexOf("\"", startIndex1 + 1);
						endIndex = nodeValue.indexOf("\"", startIndex2 + 1);
						symbol = Integer.valueOf(nodeValue.substring(
								startIndex2 + 1, endIndex));
						Time t = new Time();
						t.setToNow();
						// Hours 19 to 23 and 0 to 5 count as night; for example, 18:59 is day,
						// 19:00 is night, and 06:00 is day again.
						if ((t.hour >= 19 && t.hour <= 23)
								|| (t.hour >= 0 && t.hour <= 5)) {
							is_night = true;
						} else {
							is_night = false;
						}
					} catch (Exception ex) {
						// Server reply error
						badReply = true;
					}
				}
				} else {
					// Cannot get location
				}
			} else {
				// Location services disabled
			}
			return null;
		}

		// After finishing work
		@Override
		protected void onPostExecute(Void result) {
			// Each flag is checked on its own, so more than one toast can show. Each failure
			// checks radio1 and clears out, so the redraw below shows indoor values.
			pBar.setVisibility(View.GONE);
			if(noReply) {
				// Weather server cannot be reached!
				Show_Toast(getApplicationContext(), "Weather server cannot be reached!", Toast.LENGTH_SHORT);
				radio1.setChecked(true);
				out = false;
			}
			// When the provider is disabled, doInBackground made no request, so this is the only
			// result of the fetch.
			if(providerDisabled) {
				// Please enable location services!
				Show_Toast(getApplicationContext(), "Please enable Location Services!", Toast.LENGTH_SHORT);
				radio1.setChecked(true);
				out = false;
			}
			if(badReply) {
				// Server response error!
				Show_Toast(getApplicationContext(), "Server response error!", Toast.LENGTH_SHORT);
				radio1.setChecked(true);
				out = false;
			}
			if(noLocation) {
				// Auto location error!
				Show_Toast(getApplicationContext(), "Cannot get location!", Toast.LENGTH_SHORT);
				radio1.setChecked(true);
				out = false;
			}
			// Redraws in whichever mode remains after the checks above.
			mUpdate.run();
		}
	}

	/* Loading auto location */
	private class loadLocation extends AsyncTask<String, Void, Void> {

		protected void onPreExecute() {
			// Start progress bar
			pBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Runs on a worker thread. The coordinates go to both the fields and the preferences, so
		 * later fetches skip this step.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// Get location from network provider
			SharedPreferences mPreferencesTemp = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			try {
			// getLastKnownLocation can return null. The resulting exception is caught and sets
			// noLocation, which makes loadWeb skip the fetch.
			mPreferencesTemp.edit().putFloat("set_latitude",set_latitude = (float) locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER).getLatitude()).commit();
			mPreferencesTemp.edit().putFloat("set_longitude",set_longitude = (float) locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER).getLongitude()).commit();
			} catch(Exception ex) {
				// Cannot get location
				noLocation = true;
			}
			return null;
		}

		// After finishing work
		@Override
		protected void onPostExecute(Void result) {
			// The fetch is created here on the UI thread once the location step ends.
			pBar.setVisibility(View.GONE);
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
			}
			// Always chains into the forecast fetch. That fetch then reports noLocation if no
			// location was stored.
			new loadWeb().execute();
		}
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; a missing
			// extra gives 0.0.
			batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
					0) / 10f;
			mUpdate.run();
		}
	};

	public void onAccuracyChanged(Sensor sensor, int sensorAccuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// For an ambient temperature sensor, values[0] is in degrees Celsius; each event triggers
		// a redraw.
		sensorTemperature = event.values[0];
		mUpdate.run();
	}

	/**
	 * Only stores the fix. The next updateForecast reads it back from preferences.
	 */
	public void onLocationChanged(Location location) {
		// Save location
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		mPreferences.edit().putFloat("set_latitude", (float) location.getLatitude()).commit();
		mPreferences.edit().putFloat("set_longitude", (float) location.getLongitude()).commit();
	}

	/**
	 * Only these two callbacks change the flag; it starts false, so fetches run until the provider
	 * reports itself disabled.
	 */
	public void onProviderDisabled(String provider) {
		providerDisabled = true;
	}

	/**
	 * Clearing the flag lets the next loadWeb send its request again.
	 */
	public void onProviderEnabled(String provider) {
		providerDisabled = false;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@SuppressLint("InflateParams")
	public static void Show_Toast(Context context, String text, int Duration) {
		// Builds a toast with the custom layout and writes the text into its dialog_toast_text
		// view; it is static, so callers pass a context.
		Toast toast = new Toast(context);
		toast.setView(LayoutInflater.from(context).inflate(R.layout.toast_dialog, null));
        toast.setDuration(Duration);
        TextView tv = toast.getView().findViewById(R.id.dialog_toast_text);
        tv.setText(text);
        toast.show();
	}
	
	/**
	 * Shown while the firstTime preference is true. Accepting stores false so it never shows
	 * again; declining closes the dialog and the activity without storing, so it returns on the
	 * next launch.
	 */
	private void Show_Disclaimer() {
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean firstTime = mPreferences.getBoolean("firstTime", true);
		if (firstTime) {
			// The layout is set in the dialog's onStart, which show() runs before returning, so
			// the findViewById calls after show() find the buttons.
			disclaimer = new Dialog(this) {
				@Override
				public void onStart() {
					super.onStart();
					getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					setContentView(R.layout.box_disclaimer);
				}
			};
			disclaimer.show();
			// The yes button commits firstTime = false before dismissing the dialog.
			Button yesB = disclaimer.findViewById(R.id.dialog_box_yes);
			Button noB = disclaimer.findViewById(R.id.dialog_box_no);
			yesB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SharedPreferences mPreferences = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("firstTime", false);
					editor.commit();
					disclaimer.dismiss();
				}
			});
			// The no button dismisses first, then finishes the activity.
			noB.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					disclaimer.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * result is a field, so after a failed request this returns the previous reply, or "" if none
	 * came yet. noReply is set on any protocol or I/O failure.
	 */
	public String callWebService(String q) {
		// Create client
		HttpClient httpclient = new DefaultHttpClient();
		// Create GET request
		HttpGet request = new HttpGet(URL + q);
		// Add information (deviceId)
		request.addHeader("deviceId", deviceId);
		// Execute request and read the response body as string
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// BasicResponseHandler returns the body as a string. A non-2xx status throws
		// HttpResponseException, a ClientProtocolException, so it also sets noReply.
		try {
			result = httpclient.execute(request, responseHandler);
		} catch (ClientProtocolException e) {
			noReply = true;
		} catch (IOException e) {
			noReply = true;
		}
		// Shut down the connection manager
		httpclient.getConnectionManager().shutdown();
		// Return the result of the webservice call as string
		return result;
	}
	
	/**
	 * Reapplies the immersive, hide-navigation and fullscreen flags, then reposts itself every
	 * second while set_fullscreen holds, so the bars hide again after the user reveals them.
	 */
	private final Runnable iUpdate = new Runnable() {
		@SuppressLint({ "NewApi", "InlinedApi" })
		public void run() {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
			// Reads the static flag on each run, so turning fullscreen off in settings ends the
			// loop on its next tick.
			if(set_fullscreen) {
				iHandler.postDelayed(this, 1000);
			}
		}
	};
	
}
