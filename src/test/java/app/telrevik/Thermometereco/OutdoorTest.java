package app.telrevik.Thermometereco;

import static app.telrevik.Thermometereco.TempMeterTest.background;
import static app.telrevik.Thermometereco.TempMeterTest.outdoor;
import static app.telrevik.Thermometereco.TempMeterTest.prefs;
import static app.telrevik.Thermometereco.TempMeterTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.io.IOException;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Outdoor mode against the forecast stand-in in stubs/weather, which places.csv feeds. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorTest {
	private static Process standIn;
	private LocationManager lm;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Starts the server with the same Java home that runs the tests, as a single-file source
		// program, so no separate build step is needed; inheritIO sends its output to the test
		// log.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/weather/WeatherServer.java").inheritIO().start();
		// Polls for up to 600 × 100 ms = 60 s. The first connection that succeeds proves the port
		// is listening, and try-with-resources closes that probe socket at once.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the forecast stand-in did not start");
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		// Waiting for the process to exit releases port 80 before any later test binds it itself,
		// as the fetch-error case in TempMeterTest does.
		standIn.destroy();
		standIn.waitFor();
	}

	@Before
	public void setUp() {
		// out is static in tempMeter, so an earlier test's outdoor state would otherwise carry
		// over into this one.
		tempMeter.out = false;
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled network provider, tempMeter asks the user to enable Location Services
		// instead of fetching.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	static Location at(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	static void save(float latitude, float longitude) {
		// commit writes synchronously, so the activity built next already reads these as its saved
		// location.
		prefs().edit().putFloat("set_latitude", latitude).putFloat("set_longitude", longitude).commit();
	}

	@Test
	public void savedLocationShowsTheForecastAndItsWeather() throws Exception {
		save(59.91f, 10.75f);
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		outdoor(a);
		assertEquals("4.0 'C", text(a, R.id.dis_out));
		// Robolectric's clock stands at midnight, so the night set: symbol 4 is cloud_.
		assertEquals(R.drawable.cloud_, background(a, R.id.Parent));
	}

	@Test
	public void withNoneSavedTheLastNetworkFixIsSavedAndUsed() throws Exception {
		// With no saved keys, tempMeter falls back to this last known network fix and also stores
		// it in the preferences.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(60.39, 5.32));
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		outdoor(a);
		assertEquals("7.5 'C", text(a, R.id.dis_out));
		assertEquals(60.39f, prefs().getFloat("set_latitude", 0), 1e-4);
	}

	@Test
	public void locationUpdateIsSavedAndUsedByTheNextFetch() throws Exception {
		save(59.91f, 10.75f);
		tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
		outdoor(a);
		shadowOf(lm).simulateLocation(at(40.42, -3.70));
		// Runs the location callback queued on the main looper, so the new fix is saved before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40.42f, prefs().getFloat("set_latitude", 0), 1e-4);
		outdoor(a);
		assertEquals("18.5 'C", text(a, R.id.dis_out));
	}

	@Test
	public void manualElevationIsSentClampedAndABadOneCountsAsZero() throws Exception {
		save(59.91f, 10.75f);
		// Worked from the server's 6.5 °C per 1000 m: 1023 m gives 4.1 − 6.65 ≈ −2.5. The 9000
		// result, −41.4, is 45.5 below 4.1, which is 7000 m, so the elevation is sent clamped.
		// "high" gives the same 4.1 as elevation 0.
		String[][] cases = { { "1023", "-2.5 'C" }, { "9000", "-41.4 'C" }, { "high", "4.1 'C" } };
		for (String[] c : cases) {
			prefs().edit().putBoolean("set_manual", true).putString("set_elevation", c[0]).commit();
			tempMeter a = Robolectric.buildActivity(tempMeter.class).setup().get();
			outdoor(a);
			// The elevation string is the failure message, so a failing run shows which case
			// broke.
			assertEquals(c[0], c[1], text(a, R.id.dis_out));
		}
	}
}
