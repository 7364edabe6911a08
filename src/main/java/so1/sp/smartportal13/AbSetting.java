/*
 * Reads the user id and the server base URL from the "setting" shared preferences, with a local
 * default server.
 */
package so1.sp.smartportal13;

import android.content.Context;

public class AbSetting {
	public static String getUserId(Context context){
		return context.getSharedPreferences("setting", 0).getString("userId", "");
	}
	public static String getServer(Context context){
		// Callers append paths such as "photo/" straight onto this value, so it needs a trailing
		// slash.
		return context.getSharedPreferences("setting", 0).getString("server", "http://localhost:8765/");
	}
}
