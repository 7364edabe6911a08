/*
 * Base for talk screens that send server requests. startSubmit shows a blocking spinner, runs
 * Client.submit on a new thread, and hands the request and response back to onSubmit on the UI
 * thread. Subclasses override onSubmit and must call super so that the spinner is dismissed.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.app.ProgressDialog;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.Res;

public abstract class BaseTalkActivity extends Activity {
	long threadId;
	ProgressDialog progress;

	abstract void updateViewWithSendReadTalk();
	abstract void updateView();
	abstract void updateTalkJoinUser();

	void startSubmit(Req req){
		progress = ProgressDialog.show(this, null, null, true);
		startSubmitWithoutProgress(req);
	}
	void startSubmitWithoutProgress(final Req req){
		new Thread(){
			@Override
			public void run() {
				final Res res = Client.submit(AbSetting.getServer(BaseTalkActivity.this), req);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSubmit(req, res);
					}
				});
			}
		}.start();
	}
	public void onSubmit(Req req, Res res){
		// Stays null when only startSubmitWithoutProgress has been used.
		if(progress != null){
			progress.dismiss();
		}
	}
}
