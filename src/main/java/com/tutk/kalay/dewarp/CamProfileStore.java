/*
 * Persists a dewarp camera profile in private SharedPreferences, keyed by device id and frame
 * size. Each file is named uid_WIDTHxHEIGHT, so a profile computed for one resolution is never
 * read back for another. The "available" flag marks a file that saveProfile has written.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutk.module.kidewarp.CamProfile;

public class CamProfileStore {
	public static CamProfile loadProfile(Context context, String uid, int width, int height){
		CamProfile profile = null;
		SharedPreferences prefs = context.getSharedPreferences(uid+"_"+width+"x"+height, Context.MODE_PRIVATE);
		// The flag is set only by saveProfile, so a file never saved yields null, which tells the
		// caller to compute a profile.
		if(prefs.getBoolean("available", false)){
			profile = new CamProfile();
			profile.VisualAngle = prefs.getFloat("VisualAngle", 0);
			profile.CutOff = prefs.getFloat("CutOff", 0);
			profile.RSPH = prefs.getFloat("RSPH", 0);
			profile.Radius = prefs.getInt("Radius", 0);
			profile.X0 = prefs.getFloat("X0", 0);
			profile.Y0 = prefs.getFloat("Y0", 0);
		}
		
		return profile;
	}
	
	public static void saveProfile(Context context, String uid, int width, int height, CamProfile profile){
		SharedPreferences prefs = context.getSharedPreferences(uid+"_"+width+"x"+height, Context.MODE_PRIVATE);
		prefs.edit()
			.putBoolean("available", true)
			.putFloat("VisualAngle", profile.VisualAngle)
			.putFloat("CutOff", profile.CutOff)
			.putFloat("RSPH", profile.RSPH)
			.putInt("Radius", profile.Radius)
			.putFloat("X0", profile.X0)
			.putFloat("Y0", profile.Y0)
			.apply();
	}
}
