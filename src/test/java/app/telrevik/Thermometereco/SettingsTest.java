/*
 * Opens the Settings screen over non-default preferences, checks that each listed key has a
 * Preference, then runs reset. Reset must leave the preferences empty, show its toast, clear
 * tempMeter.out and finish the screen.
 */
package app.telrevik.Thermometereco;

import static app.telrevik.Thermometereco.TempMeterTest.prefs;
import static app.telrevik.Thermometereco.TempMeterTest.toast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void everyKeyHasAPreferenceAndResetRestoresTheDefaults() {
		// Values of several types, including firstTime, show that reset clears every key and not
		// only the display settings.
		prefs().edit().putBoolean("set_fahrenheit", true).putString("set_background", "7")
				.putFloat("set_latitude", 59.91f).putBoolean("firstTime", false).commit();
		tempMeter.out = true;
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		for (String key : new String[] { "set_fahrenheit", "set_fullscreen", "set_background",
				"set_digital", "set_weather", "set_manual", "set_screen", "set_refresh", "set_liquid",
				"set_elevation" }) {
			assertNotNull(key, s.findPreference(key));
		}
		Preference reset = s.findPreference("set_reset");
		// The click listener is called directly instead of clicking a list row, so the test
		// doesn't depend on the layout of the preference list.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertTrue(prefs().getAll().isEmpty());
		assertEquals("Default settings loaded", toast());
		assertFalse(tempMeter.out);
		assertTrue(s.isFinishing());
	}
}
