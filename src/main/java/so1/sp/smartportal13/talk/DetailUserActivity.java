/*
 * Shows one user's name and photo, taking the User passed as the "user" extra and reusing the
 * settings list row layout.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.indra17.lib.ImageLoaderTask;

import java.util.HashMap;

import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class DetailUserActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_setting_list_item);
		User user = (User) getIntent().getSerializableExtra("user");
		((TextView) findViewById(R.id.name)).setText(user.getName());
		ImageView photo = findViewById(R.id.photo);
		// The tag must be set before the load starts, because the loader compares it when the
		// image arrives; the throwaway task map means this load is never cancelled.
		photo.setTag(user.userid);
		Utils.load(new HashMap<String, ImageLoaderTask>(), photo, this, user.userid);
	}
}
