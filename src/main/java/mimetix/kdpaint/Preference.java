/*
 * Settings screen and the reads behind it. The activity shows the preferences from R.xml.pref
 * full-screen. The static helpers let other classes, such as KidsPaintView for line thickness,
 * read single boolean options from the default shared preferences.
 */
package mimetix.kdpaint;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Preference extends PreferenceActivity {		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		addPreferencesFromResource(R.xml.pref);
	}
		
	/**
	 * Each getter returns true when its key has never been stored, so every option starts enabled.
	 */
	public static boolean getBackground(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("background", true);
	}

	public static boolean canShake(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("shake", true);
	}

	public static boolean confirmClear(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("clear", true);
	}

	public static boolean isThickLine(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("thickline", true);
	}

	public static boolean supportMultitouch(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("multitouch", true);
	}
	
	
}
