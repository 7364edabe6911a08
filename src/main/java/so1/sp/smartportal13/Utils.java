/*
 * Small UI helpers shared by the talk screens. They start photo loads keyed by user id and cancel
 * all of them, build two-colour text, and show either an OK alert or an OK/Cancel confirmation.
 * Photo URLs are the configured server plus "photo/" and the user id.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import com.indra17.lib.ImageLoaderTask;

import java.util.HashMap;

public class Utils {
	public static void load(HashMap<String, ImageLoaderTask> taskMap, ImageView view, Context context, String userid){
		// Clears the old image first, so a reused view shows nothing until its own photo arrives.
		view.setImageDrawable(null);
		ImageLoaderTask task = new ImageLoaderTask(view);
		// A second load for the same userid replaces the map entry, so clearImageLoaderTask can no
		// longer reach the earlier task.
		taskMap.put(userid, task);
		task.execute(AbSetting.getServer(context) + "photo/" + userid);
	}
	public static void clearImageLoaderTask(HashMap<String, ImageLoaderTask> taskMap){
		for(ImageLoaderTask task : taskMap.values()){
			task.cancel(true);
		}
		// The map is emptied after cancelling, so the same map can be reused for new loads.
		taskMap.clear();
	}
	public static CharSequence getColoredText(Context context, String text, int color, String sub, int subColor){
		SpannableString s = new SpannableString(text + sub);
		// color and subColor are colour resource ids; for text "Bo" and sub " Leader", the range
		// [0,2) gets the first colour and [2,9) the second.
		s.setSpan(new ForegroundColorSpan(context.getColor(color)), 0, text.length(), 0);
		s.setSpan(new ForegroundColorSpan(context.getColor(subColor)), text.length(), s.length(), 0);
		return s;
	}
	public static void alert(Context context, int title, int msg){
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
	}
	public static void confirm(Context context, int title, int msg, final Runnable onOk){
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs on the UI thread and only after OK; Cancel just closes the dialog.
						onOk.run();
					}
				}).show();
	}
}
