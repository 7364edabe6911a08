/*
 * Lets the user tick users who are not yet in a given talk thread, and returns the chosen ones to
 * the caller as the "users" extra. The names list and the users list share positions, so a checked
 * row index maps straight to a User. The OK button is a footer view, not a data row.
 */
package so1.sp.smartportal13.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class ChatSelectUserActivity extends Activity implements View.OnClickListener {
	ArrayList<User> users;
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing threadId becomes -1, which matches no membership rows unless such a thread
		// exists, so every user is then listed.
		users = TalkDatabaseHelper.getInstance(this).queryUsersNotInThread(getIntent().getLongExtra("threadId", -1));
		ArrayList<String> names = new ArrayList<String>();
		for(User user : users){
			names.add(user.getName());
		}
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(this);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.addFooterView(ok);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		setContentView(list);
	}
	@Override
	public void onClick(View v) {
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// Walks backwards so that removing an entry does not shift the indexes still to be
		// checked.
		for(int i = users.size() - 1; i >= 0; i--){
			if(!checked.get(i)){
				users.remove(i);
			}
		}
		// With nothing ticked no result is set, so the caller gets RESULT_CANCELED; 1 is the
		// success code.
		if(!users.isEmpty()){
			setResult(1, new Intent().putExtra("users", users));
		}
		finish();
	}
}
