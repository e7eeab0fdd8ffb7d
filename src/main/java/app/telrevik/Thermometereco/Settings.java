/*
 * Shows the preference screen built from the settings XML, whose reset entry wipes every stored
 * default preference, resets the shared tempMeter.out flag, and closes the screen.
 */
package app.telrevik.Thermometereco;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Settings extends PreferenceActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// The XML must declare a preference keyed "set_reset", since the listener is attached
		// without a null check.
		Preference set_reset = findPreference("set_reset");
		set_reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences settings =   PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// commit() writes synchronously, so the cleared preferences are stored before the
				// toast appears and the activity finishes.
				settings.edit().clear().commit();//default setting (effacer les modification de l'utilisateur)
				tempMeter.Show_Toast(getApplicationContext(),"Default settings loaded", Toast.LENGTH_SHORT);
				tempMeter.out=false;
				finish();
				// Returning true reports the click as handled.
				return true;
			}
		});
	}	
}
