package app.telrevik.Thermometereco;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric is the phone. It does the phone's part and no more: it starts tempMeter
 * as the home screen does, sends the sticky battery broadcast (temperature in tenths of a degree
 * from -Dbattery, default 250) and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=Launch -Dbattery=315
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// setup takes the activity through create, start and resume and makes it visible.
		tempMeter screen = Robolectric.buildActivity(tempMeter.class).setup().get();
		// A phone hands its held battery broadcast to a new receiver after the activity has
		// started; Robolectric would call the receiver inside registerReceiver, before onStart.
		// So the broadcast goes out once tempMeter is up, as the phone's next one would.
		TempMeterTest.battery(Integer.getInteger("battery", 250));

		RadioButton indoor = (RadioButton) screen.findViewById(R.id.radio1);
		RadioButton outdoor = (RadioButton) screen.findViewById(R.id.radio2);
		System.out.println("Indoor:  " + TempMeterTest.text(screen, R.id.dis_in));
		System.out.println("Outdoor: " + TempMeterTest.text(screen, R.id.dis_out));
		// Prints the outdoor label whenever indoor is not checked, even if neither is.
		System.out.println("Checked: " + (indoor.isChecked() ? indoor.getText() : outdoor.getText()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No dialog shows once the disclaimer has been answered yes, so the latest dialog may be
		// null.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Disclaimer: " + ((TextView) dialog.findViewById(R.id.dialog_box_text)).getText());
		}
	}
}
