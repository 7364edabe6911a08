// Stand-in for the outside image loader: loads a URL into a view whose tag is unchanged.
package com.indra17.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
	final ImageView view;
	final Object tag;

	public ImageLoaderTask(ImageView view){
		this.view = view;
		tag = view.getTag();
	}
	@Override
	protected Bitmap doInBackground(String... url) {
		try(InputStream in = new URL(url[0]).openStream()){
			return BitmapFactory.decodeStream(in);
		}catch(Exception e){
			return null;
		}
	}
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(bitmap != null && tag.equals(view.getTag())){
			view.setImageBitmap(bitmap);
		}
	}
}
