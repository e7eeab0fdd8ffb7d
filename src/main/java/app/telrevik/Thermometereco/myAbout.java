package app.telrevik.Thermometereco;

/**
 * Tells what the app is. Opened from the options menu of tempMeter; otherwise as myUsage.
 */
public class myAbout extends myUsage {
	/**
	 * Runs after myUsage has set its layout and before onCreate reads it.
	 */
	public myAbout() {
		layout = R.layout.about;
	}
}
