/*
 * Shows the photo messages of the thread given as the "threadId" extra in a three-column grid of
 * 300-pixel cells, starting each cell's load as the cell is drawn.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.indra17.lib.ImageLoaderTask;

public class TalkGalleryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		// Resource 0 is never used, because getView builds every view itself.
		grid.setAdapter(new ArrayAdapter<String>(this, 0,
				TalkDatabaseHelper.getInstance(this).queryPhotoUrls(getIntent().getLongExtra("threadId", -1))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView photo = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				photo.setLayoutParams(new GridView.LayoutParams(300, 300));
				// Tagging with the URL before loading lets a recycled cell drop the image of the
				// URL it showed before.
				photo.setTag(getItem(position));
				new ImageLoaderTask(photo).execute(getItem(position));
				return photo;
			}
		});
		setContentView(grid);
	}
}
