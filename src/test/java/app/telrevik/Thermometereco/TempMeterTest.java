/*
 * Drives tempMeter through Robolectric in four ways: lifecycle controllers, sticky battery
 * broadcasts, sensor events and view clicks. The asserts check what it shows, what it saves and
 * what it registers. The static helpers here are shared with OutdoorTest, SettingsTest and Launch.
 * They read preferences, view text, the resource a background came from, the latest toast and the
 * liquid column's final scale. Fetches run off the main thread, so the fetch helpers repeatedly
 * sleep and pump the main looper until the progress bar hides. tempMeter's static flags are reset
 * before each test.
 */
package app.telrevik.Thermometereco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TempMeterTest {

	@Before
	public void resetStatics() {
		// Static in tempMeter, so they outlive one test's activity.
		tempMeter.out = false;
		tempMeter.no_anim = false;
	}

	static SharedPreferences prefs() {
		// These are the default preferences of the application, the same store tempMeter and
		// Settings read, so keys written here take effect on the next activity start.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int background(Activity a, int id) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, so
		// asserts compare against R.drawable ids and not against images.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static String toast() {
		// Toasts here use a custom view, so the text is read from dialog_toast_text inside it
		// rather than from the toast itself.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.dialog_toast_text))
				.getText().toString();
	}

	static void battery(int tenths) {
		// The extra is in tenths of a degree: 315 shows as 31.5. A sticky broadcast also reaches
		// receivers registered later, and idle delivers it to them on the main looper.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a forecast fetch (pBar shown) to end on the main thread. */
	static void awaitFetch(Activity a) throws InterruptedException {
		View bar = a.findViewById(R.id.pBar);
		// Waits up to 400 × 50 ms = 20 s. The sleep lets the fetch thread run, and idle runs
		// whatever that thread has posted to the main thread.
		for (int i = 0; i < 400 && bar.getVisibility() != View.GONE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, bar.getVisibility());
	}

	static void outdoor(Activity a) throws InterruptedException {
		// pBar must be visible right after the click, which proves a fetch began; otherwise
		// awaitFetch would pass at once without waiting.
		a.findViewById(R.id.radio2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pBar).getVisibility());
		awaitFetch(a);
	}

	/** The height the liquid column ends at, as a share of the tube. */
	static float column(Activity a) {
		// The shadow records each animation started on the view, so the last one holds the
		// column's latest target.
		List<Animation> animations = shadowOf((View) a.findViewById(R.id.alcohol)).getAnimations();
		Animation last = animations.get(animations.size() - 1);
		Transformation t = new Transformation();
		// Reading at time 0 starts the animation, and reading at 10000 ms, taken to be past its
		// end, leaves the final matrix.
		last.getTransformation(0, t);
		last.getTransformation(10000, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// The vertical scale of that matrix is the column's height as a share of the tube.
		return m[Matrix.MSCALE_Y];
	}

	static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// The result is true when any view under root has text containing the given text.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	@Test
	public void startShowsIndoorFullscreenWithDashesAndAd() {
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		assertTrue(((RadioButton) a.findViewById(R.id.radio1)).isChecked());
		// Before any reading arrives, the display shows dashes.
		assertEquals("--.- 'C", text(a, R.id.dis_in));
		// Fullscreen is on by default, so both the window flag and the sticky immersive system UI
		// flag are set.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((a.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertTrue(((ViewGroup) a.findViewById(R.id.Ad)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void disclaimerYesIsRememberedAndNoCloses() {
		// With empty preferences, firstTime is absent, so the disclaimer box opens on start.
		Robolectric.buildActivity(tempMeter.class).setup();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		box.findViewById(R.id.dialog_box_yes).performClick();
		assertFalse(box.isShowing());
		assertFalse(prefs().getBoolean("firstTime", true));
		// Resetting clears the latest dialog, so a null afterwards proves the second start opened
		// no box.
		ShadowDialog.reset();
		Robolectric.buildActivity(tempMeter.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		// Clearing the preferences brings the box back; answering No must finish the activity.
		prefs().edit().clear().commit();
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_box_no).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void ambientSensorEventShowsItsValueAndScalesTheColumn() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The sensor must be added before setup, so tempMeter finds it when it registers its
		// listener on start.
		shadowOf(sm).addSensor(sensor);
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 21.5f }).build());
		assertEquals("21.5 'C", text(a, R.id.dis_in));
		// The column maps −32 °C to 0 and 50 °C to 1, then raises the share to the power 1.1. For
		// example, (21.5 + 32) / 82 ≈ 0.652, and 0.652^1.1 ≈ 0.625.
		assertEquals(Math.pow((21.5 + 32) / 82, 1.1), column(a), 1e-4);
	}

	@Test
	public void batteryBroadcastShowsTenthsOfADegree() {
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		battery(315);
		assertEquals("31.5 'C", text(a, R.id.dis_in));
	}

	@Test
	public void columnIsClampedBetweenZeroAndOnePointOne() {
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		battery(600);
		// At 60.0 °C, (60 + 32) / 82 ≈ 1.12, which raised to 1.1 exceeds 1.1 and is clamped to it.
		// At −40.0 °C the share is negative, and the column ends at 0.
		assertEquals(1.1f, column(a), 1e-6);
		battery(-400);
		assertEquals("-40.0 'C", text(a, R.id.dis_in));
		assertEquals(0f, column(a), 1e-6);
	}

	@Test
	public void displaySettingsTakeEffectOnTheNextStart() throws Exception {
		ActivityController<tempMeter> c = Robolectric.buildActivity(tempMeter.class).setup();
		tempMeter a = c.get();
		prefs().edit().putBoolean("set_fahrenheit", true).putBoolean("set_digital", true)
				.putString("set_background", "3").putString("set_liquid", "2")
				.putBoolean("set_screen", false).putBoolean("set_fullscreen", false).commit();
		// Display settings are read on start, so a stop and restart applies them without
		// recreating the activity.
		c.pause().stop().restart().start().resume();
		// The digital panel also asks for the forecast; with no location that ends indoor.
		awaitFetch(a);
		// No reading has arrived yet, so dashes show, now with the Fahrenheit unit.
		assertEquals("--.- 'F", text(a, R.id.dis_in));
		assertEquals(View.VISIBLE, a.findViewById(R.id.meter1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.meter).getVisibility());
		assertEquals(R.drawable.background2, background(a, R.id.Parent));
		assertEquals(R.drawable.thermometer1, background(a, R.id.meter));
		assertEquals(R.drawable.alcohol1, background(a, R.id.alcohol));
		assertFalse(a.findViewById(R.id.Parent).getKeepScreenOn());
		// This is an exact match, so the immersive flags set by the default fullscreen start must
		// be gone.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, a.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void backgroundOutsideOneToTwentyOrNotANumberKeepsTheCurrentOne() {
		prefs().edit().putString("set_background", "21").commit();
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		// 21 is outside 1 to 20, and the default background stays.
		assertEquals(R.drawable.background, background(a, R.id.Parent));
		prefs().edit().putString("set_background", "blue").commit();
		a = Robolectric.buildActivity(tempMeter.class).setup().get();
		assertEquals(R.drawable.background, background(a, R.id.Parent));
	}

	@Test
	public void refreshSettingSetsThePeriod() throws Exception {
		prefs().edit().putString("set_refresh", "4").commit();
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		// seqrate is private and read by reflection; renaming that field breaks this test.
		Field period = tempMeter.class.getDeclaredField("seqrate");
		period.setAccessible(true);
		assertEquals(2600000L, period.getLong(a));
	}

	@Test
	public void menuButtonOpensTheOptionsMenuWhoseItemsOpenTheirScreens() {
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		ArrayList<View> button = new ArrayList<>();
		// The overflow button is found by its "Menu" text. The menu it opens is a new window, so
		// the last view the window manager holds is checked for the "Usage" item.
		a.getWindow().getDecorView().findViewsWithText(button, "Menu", View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		assertTrue(shows(windows.get(windows.size() - 1), "Usage"));

		// Each started intent is taken off the queue by getNextStartedActivity, so each check sees
		// only the activity its own click started.
		assertTrue(shadowOf(a).clickMenuItem(R.id.usage));
		assertEquals(myUsage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(a).clickMenuItem(R.id.settings));
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(a).clickMenuItem(R.id.about));
		assertEquals(myAbout.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The flag is set by starting screens from the menu and cleared again in resetStatics.
		assertTrue(tempMeter.no_anim);
		assertTrue(shows(Robolectric.buildActivity(myAbout.class).setup().get().getWindow().getDecorView(),
				"Version"));
		assertTrue(shadowOf(a).clickMenuItem(R.id.exit));
		assertTrue(a.isFinishing());
	}

	@Test
	public void adStripAnimatesWhenLoadedAndVibratesWhenOpened() {
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.Ad);
		List<Animation> animations = shadowOf(strip).getAnimations();
		// setup idles the looper, so the onAdLoaded posted by loadAd has run and left a sliding-in
		// animation on the strip.
		assertTrue(animations.get(animations.size() - 1) instanceof TranslateAnimation);
		// The tap makes the ad view report it was opened, which must fade the strip and vibrate
		// for 33 ms.
		strip.getChildAt(0).performClick();
		animations = shadowOf(strip).getAnimations();
		assertTrue(animations.get(animations.size() - 1) instanceof AlphaAnimation);
		assertEquals(33, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void leavingAnimatesAndDestroyUnregistersEverything() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ActivityController<tempMeter> c = Robolectric.buildActivity(tempMeter.class).setup();
		// The size of the main queue after settling is the baseline for later counts.
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		shadowOf(Looper.getMainLooper()).idle();
		int queued = queue.internalGetSize();
		// Fullscreen is on by default: each start must not add another immersive loop.
		c.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// An unchanged count after two restart cycles shows a start doesn't queue another
		// repeating task.
		assertEquals(queued, queue.internalGetSize());
		c.pause();
		assertEquals(R.anim.sv_app_enter, shadowOf(c.get()).getPendingTransitionEnterAnimationResourceId());
		// While the activity runs, it listens for location updates.
		assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		c.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// After destroy, nothing may stay queued or registered: messages, broadcast receivers,
		// location listeners and the sensor listener.
		assertEquals(0, queue.internalGetSize());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sm).hasListener(c.get()));
	}

	@Test
	public void fetchErrorsToastAndReturnIndoor() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled, so the first failure comes from having no location and not from
		// Location Services being off.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		RadioButton indoor = (RadioButton) a.findViewById(R.id.radio1);

		// There is no saved location and no last fix, so the fetch fails with a location toast and
		// indoor is checked again.
		outdoor(a);
		assertEquals("Cannot get location!", toast());
		assertTrue(indoor.isChecked());

		// A location is saved, but nothing listens on port 80, so the server cannot be reached.
		prefs().edit().putFloat("set_latitude", 59.91f).putFloat("set_longitude", 10.75f).commit();
		outdoor(a);
		assertEquals("Weather server cannot be reached!", toast());
		assertTrue(indoor.isChecked());

		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// The answer is a 200 whose body is not a forecast, so it fails as a response error and
		// not as a connection error.
		garbage.createContext("/", exchange -> {
			byte[] body = "no forecast here".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbage.start();
		try {
			outdoor(a);
		} finally {
			// Stopping in finally frees port 80 even when the fetch assertion fails.
			garbage.stop(0);
		}
		assertEquals("Server response error!", toast());
		assertTrue(indoor.isChecked());

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// idle delivers the provider change, so the next switch sees Location Services off.
		shadowOf(Looper.getMainLooper()).idle();
		outdoor(a);
		assertEquals("Please enable Location Services!", toast());
		assertTrue(indoor.isChecked());
		// No failed switch may leave the static outdoor flag set.
		assertFalse(tempMeter.out);
	}
}
