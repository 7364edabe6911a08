/*
 * Shows the settings screen for one talk thread. It loads the thread and its joined users from the
 * local talk database and lists them, with an invite row first for group threads. From there the
 * user can toggle notifications, open the gallery, leave, ban members or change leaders. Each
 * action builds a request passed to startSubmit, and onSubmit gets that request with its response,
 * then updates the database and the screen or shows a failure message. Many paths end the screen
 * with result code 1, 2 or 3, and curThread, users and senderChatType are shared state set in
 * onCreate and updateTalkJoinUser before the adapter reads them.
 */
package so1.sp.smartportal13.talk;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.indra17.lib.ImageLoaderTask;

import java.util.ArrayList;
import java.util.HashMap;

import so1.sp.smartportal13.AbSetting;
import so1.sp.smartportal13.Client.Req;
import so1.sp.smartportal13.Client.ReqExitGroupTalk;
import so1.sp.smartportal13.Client.ReqInviteToGroupTalk;
import so1.sp.smartportal13.Client.ReqSetLeader;
import so1.sp.smartportal13.Client.ReqSetNotify;
import so1.sp.smartportal13.Client.Res;
import so1.sp.smartportal13.Client.ResExitGroupTalk;
import so1.sp.smartportal13.Client.ResInviteToGroupTalk;
import so1.sp.smartportal13.Client.ResSetLeader;
import so1.sp.smartportal13.Client.ResSetNotify;
import so1.sp.smartportal13.R;
import so1.sp.smartportal13.Utils;
import so1.sp.smartportal13.talk.TalkDatabaseHelper.User;

public class ThreadTalkSettingActivity extends BaseTalkActivity implements View.OnClickListener{
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	static final int REQ_INVITE_USER = 1;
	static final int REQ_GALLERY = 2;
	TextView btnNotify;
	ListView joinedList;
	JoinedUserListAdapter joinedUserAdapter;
	TalkDatabaseHelper dbHelper;
	/**
	 * Loaded in onCreate, which finishes early if it is null, because getCount and isGroup read
	 * its isGroup field for every list refresh.
	 */
	TalkDatabaseHelper.Thread curThread;
	ArrayList<User> users;
	String userId;
	/**
	 * Chat type of the current user in this thread, copied in updateTalkJoinUser; it stays 0 if
	 * the user is not in the list. The adapter lets type 1 set leaders and ban anyone, and type 2
	 * ban only members of type 0.
	 */
	int senderChatType;
	/**
	 * Holds the photo loader tasks started through Utils.load so onDestroy can clear them all at
	 * once.
	 */
	HashMap<String, ImageLoaderTask> taskMap = new HashMap<String, ImageLoaderTask>();
	private static final String TAG = "ThreadTalkSettingAct...";
	
	/**
	 * Lists users; in a group thread position 0 is the invite row and every user row is shifted
	 * down by one.
	 */
	class JoinedUserListAdapter extends BaseAdapter{

		/**
		 * With isGroup equal to 1 and 3 users, this gives 4 rows; with a null list only the invite
		 * row remains.
		 */
		@Override
		public int getCount() {
			//in setting, group talk always displays first item as invite.
			return (users!=null? users.size():0) + curThread.isGroup;
		}

		@Override
		public User getItem(int position) {
			// Callers pass an already shifted index, so the group invite row at position 0 never
			// reaches this lookup.
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView ==null){
				convertView = getLayoutInflater().inflate(R.layout.talk_setting_list_item, parent, false);
				convertView.setOnClickListener(ThreadTalkSettingActivity.this);
			}
			ImageView photo = convertView.findViewById(R.id.photo);
			TextView name = convertView.findViewById(R.id.name);
			Button btnSetLeader = convertView.findViewById(R.id.btn_set_leader);
			Button btnBan = convertView.findViewById(R.id.btn_ban);
			// Color and button visibility are reset on each call because a recycled view may still
			// carry the mint invite color or visible buttons from an earlier row.
			name.setTextColor(Color.BLACK);
			//set right leader btn
			btnSetLeader.setVisibility(View.GONE);
			btnBan.setVisibility(View.GONE);
			if(position == 0 && isGroup()){
				name.setText(R.string.talk_invite);
				name.setTextColor(getResources().getColor(R.color.mint));
				photo.setImageResource(R.drawable.talk_invite);
				photo.setTag(null);
				// A null tag marks the invite row, which onClick uses to open user selection
				// instead of a user's details.
				convertView.setTag(null);
				return convertView;
			}else{
				User user = getItem(isGroup() ? position-1 : position);
				convertView.setTag(user);
				// Leader and ban buttons appear only in group threads and never on the current
				// user's own row.
				if(isGroup() && !user.userid.equals(userId)){
					if(senderChatType == 1){
						btnSetLeader.setVisibility(View.VISIBLE);
						// Selected state shows that this member is already a leader (type 2),
						// which the click handler turns into an unset request.
						btnSetLeader.setSelected(user.chatType == 2);
						btnSetLeader.setOnClickListener(ThreadTalkSettingActivity.this);
						btnSetLeader.setTag(user);
					}
					// For example, a sender of type 2 may ban a member of type 0 but not another
					// member of type 2.
					if(senderChatType == 1 || (senderChatType == 2 && user.chatType == 0)){
						btnBan.setVisibility(View.VISIBLE);
						btnBan.setOnClickListener(ThreadTalkSettingActivity.this);
						btnBan.setTag(user);
					}
				}
				
				//load photo
				photo.setTag(user.userid);
				Utils.load(taskMap, photo, ThreadTalkSettingActivity.this, user.userid);
				//set name
				String text = user.getName();
				String sub="";
				if(user.userid.equals(userId)){
					sub += getString(R.string.me_text);
				}
				// The suffix can combine both labels: the current user who is also a leader gets
				// me_text, a space, then chat_leader.
				if(user.chatType == 2 || user.chatType == 1){
					sub = sub +" "+getString(R.string.chat_leader);
				}
				name.setText(Utils.getColoredText(getApplicationContext(), 
						text, R.color.color_1, sub, R.color.color_5));
			}
			return convertView;
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_talk_setting);
		// The default of -1 marks a missing extra, and the screen closes at once without building
		// any views.
		threadId = getIntent().getLongExtra("threadId", -1);	
		Log.d(TAG, "onCreate() "+threadId);
		
		if(threadId == -1){
			finish();
			return;
		}		
		dbHelper = TalkDatabaseHelper.getInstance(this);
		
		curThread = dbHelper.queryThreadById(threadId);
		if(curThread == null){
			Log.e(TAG, "curThread is null");
			finish();
			return;
		}
        userId = AbSetting.getUserId(this);

		TextView textId = findViewById(R.id.str_id);
		textId.setText(R.string.chat_setting);
		textId.setOnClickListener(this);
		
		btnNotify = findViewById(R.id.btn_notify);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		
		btnNotify.setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
	
		// A notify value of 1 means on; any other value shows the button as off.
		toggleBtnNotify(curThread.notify == 1);
		
		joinedList = findViewById(R.id.thread_joined_list);
		joinedUserAdapter = new JoinedUserListAdapter();
		joinedList.setAdapter(joinedUserAdapter);

		// Runs after setAdapter; before it, users is null and getCount falls back to the invite
		// row alone.
		updateTalkJoinUser();
	
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		//clear image loader tasks
		Utils.clearImageLoaderTask(taskMap);
	}
	
	void toggleBtnNotify(boolean isNotify){
		btnNotify.setText(isNotify ? R.string.on_text:R.string.off_text);
		btnNotify.setSelected(isNotify);
	}
	
	@Override
	public void onSubmit(Req req, Res res) {
		Log.d(TAG, "onSubmit() "+res.getClass().getSimpleName());
		super.onSubmit(req, res);
		//common fail process
		if(res.err !=0){
			Log.e(TAG, ""+res.err);
			String failed = getString(R.string.retry_later);
			if(res instanceof ResInviteToGroupTalk){
				ReqInviteToGroupTalk call = (ReqInviteToGroupTalk) req;
				// userids was joined with commas in onActivityResult, so the toast lists each name
				// separated by ", ".
				String [] idlist = call.userids.split(",");
				StringBuilder name = new StringBuilder();
				for(String id : idlist){
					if(name.length() > 0){
						name.append(", ");
					}
					User user = dbHelper.getUserByUserId(id);
					name.append(user.getName());
				}
				Toast.makeText(this, 
						String.format(getString(R.string.invite_user_fail),name.toString(), failed), 
						Toast.LENGTH_SHORT).show();
			}else if(res instanceof ResExitGroupTalk){
				ReqExitGroupTalk call = (ReqExitGroupTalk) req;
				// A target equal to the sender means the user tried to leave the thread rather
				// than ban someone.
				if(!call.userid.equals(call.sender)){
					User remove = dbHelper.getUserByUserId(call.userid);
					String name = remove.getName();
					Toast.makeText(this, 
							String.format(getString(R.string.ban_user_fail),name, failed), 
							Toast.LENGTH_SHORT).show();
				}else{
					Utils.alert(this, R.string.chatting, R.string.failed_to_leave);
				}
			}else if(res instanceof ResSetLeader){
				ReqSetLeader call = (ReqSetLeader) req;
			
				User user = dbHelper.getUserByUserId(call.userid);
				String name = user.getName();
				Toast.makeText(this, 
						String.format(getString(call.set==1? R.string.set_leader_fail:R.string.unset_leader_fail),name, failed), 
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if(res instanceof ResInviteToGroupTalk){
			ReqInviteToGroupTalk call = (ReqInviteToGroupTalk) req;
			String[] idlist = call.userids.split(",");
			// insert invited user
			String adminName = dbHelper.getUserByUserId(userId).name;
			StringBuilder name = new StringBuilder();
			// The new join rows and the system message are written in one transaction.
			dbHelper.beginTransaction();
			for (String id : idlist) {
				dbHelper.insertTalkJoinUser(id, 0, call.threadId);
				if (name.length() > 0) {
					name.append(", ");
				}
				User user = dbHelper.getUserByUserId(id);
				name.append(String.format(getString(R.string.system_username_normal),
						user.getName()));
			}

			// Final text is the inviter phrase, a space, each invited name in its format, then the
			// postfix.
			name.insert(0, String.format(getString(R.string.system_invite_inviter), adminName) + " ");
			name.append(getString(R.string.system_invite_postfix));
			dbHelper.insertSystemMsg(name.toString(), threadId, -1, System.currentTimeMillis());
			dbHelper.setTransactionSuccessful();
			dbHelper.endTransaction();
			setResult(1);
			finish();
			
		}else if(res instanceof ResExitGroupTalk){
			ReqExitGroupTalk call = (ReqExitGroupTalk) req;
			ResExitGroupTalk resExit = (ResExitGroupTalk) res;
			User remove = null;
			// Leaving the thread yourself ends with result 3 and skips the system message and
			// database updates below.
			if(call.userid.equals(call.sender)){
				setResult(3);
				finish();
				return;
			}else{
				remove = dbHelper.getUserByUserId(call.userid);
			}
		
			String name = remove.getName();
			Toast.makeText(this, 
					String.format(getString(R.string.ban_user),name), 
					Toast.LENGTH_SHORT).show();
			name = String.format(getString(R.string.system_exit_postfix), name);
			
			dbHelper.insertSystemMsg(name, threadId, -1, System.currentTimeMillis());
			// With two users, banning the other leaves only the current user, so the screen ends
			// with result 2 without deleting the join row.
			if(users.size()==2){
				setResult(2);
				finish();
				return;
			}else{
				// Unread counts above lowId are lowered before the join row is deleted; the list
				// is then reloaded so the adapter stops showing the banned user.
				dbHelper.decreaseTalkNonReadCntOverLowId(resExit.lowId, threadId);
				dbHelper.deleteTalkJoinUserByUserid(threadId, call.userid);
				users = dbHelper.queryUsersByThreadId(threadId, -1);
				joinedUserAdapter.notifyDataSetChanged();
			}
		}else if(res instanceof ResSetLeader){
			ReqSetLeader call = (ReqSetLeader) req;
			User user = dbHelper.getUserByUserId(call.userid);
			// The new type comes from TalkDatabaseHelper.getType on the request's set flag and is
			// stored before the toast.
			user.chatType = TalkDatabaseHelper.getType(call.set);
			dbHelper.updateTalkJoinUserWithType(user.chatType, user.userid, call.threadId);
			String name = user.getName();
			Toast.makeText(this, 
					String.format(getString(call.set==1? R.string.set_leader_user:R.string.unset_leader_user),name), 
					Toast.LENGTH_SHORT).show();
			joinedUserAdapter.notifyDataSetChanged();
			finish();
			
		}else if(res instanceof ResSetNotify){
			ReqSetNotify call = (ReqSetNotify) req;
			// The request's value is stored because the server accepted it.
			curThread.notify = call.set;
			dbHelper.updateThread(curThread, threadId);
			// Show the value the server stored.
			toggleBtnNotify(call.set == 1);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_INVITE_USER){
			if(resultCode == 1){
				@SuppressWarnings("unchecked")
				ArrayList<User> selected = (ArrayList<User>) data.getSerializableExtra("users");
				ReqInviteToGroupTalk call = new ReqInviteToGroupTalk();
				call.sender = userId;
				call.threadId = threadId;
				StringBuilder userids = new StringBuilder();
				for(User user : selected){
					if(userids.length() > 0){
						userids .append(",");
					}
					userids.append(user.userid);
				}
				call.userids = userids.toString();
				startSubmit(call);
			}
		}else if (requestCode == REQ_GALLERY) {
			if(resultCode == 1){
				// A gallery result of 1 is passed back to the caller as result 3.
				setResult(3);
				finish();
			}
		}
	}
	
	void sendReqExitGroupTalk(String userid){
		ReqExitGroupTalk call = new ReqExitGroupTalk();
		call.sender = userId;
		call.userid = userid;
		call.threadId = threadId;
		startSubmit(call);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.str_id:
			finish();
			break;
		case R.id.btn_gallery: {
			Intent intent = new Intent(this, TalkGalleryActivity.class);
			intent.putExtra("threadId", threadId);
			startActivityForResult(intent, REQ_GALLERY);
			break;
		}
		case R.id.btn_notify:
			ReqSetNotify call = new ReqSetNotify();
			call.sender = userId;
			call.threadId = threadId;
			// The request asks for the opposite of the current state; the button itself only
			// changes once onSubmit sees success.
			call.set = btnNotify.isSelected() ? 0:1;
			startSubmitWithoutProgress(call);
			break;
		case R.id.btn_exit:
			Utils.confirm(this,R.string.confirm_chat_exit, R.string.confirm_chat_exit_msg, new Runnable() {
				@Override
				public void run() {
					sendReqExitGroupTalk(userId);
				};
			});
			break;
		case R.id.list_item:
			Object o = v.getTag();
			// Only the invite row has a null tag.
			if(o == null){
				Intent intent = new Intent(this, ChatSelectUserActivity.class);
				intent.putExtra("threadId", threadId);
				startActivityForResult(intent, REQ_INVITE_USER);
			}else{
				final User user = (User)o;
				Intent intent = new Intent(ThreadTalkSettingActivity.this, DetailUserActivity.class);
				intent.putExtra("user", user);
				// The chat option is hidden for the current user and for every row of a one-to-one
				// thread.
				if(user.userid.equals(userId)||!isGroup()){
					intent.putExtra("hideChat", true);
				}
				if(user.type == 1){
					intent.putExtra("userType", 1);
				}
				startActivity(intent);
			}
			
			break;
		case R.id.btn_ban:
			final User u = (User) v.getTag();
			// Banning when only two users remain asks for confirmation first; otherwise the
			// request is sent at once.
			if(users.size()==2){
				Utils.confirm(this, R.string.confirm_remove, R.string.confirm_last_ban_msg, new Runnable() {
					@Override
					public void run() {
						sendReqExitGroupTalk(u.userid);
					}
				});
			}else{
				sendReqExitGroupTalk(u.userid);
			}
			
			break;
		case R.id.btn_set_leader:
			final User mem = (User) v.getTag();
			ReqSetLeader call2 = new ReqSetLeader();
			call2.sender = userId;
			call2.userid = mem.userid;
			call2.threadId = threadId;
			// A member of type 0 gets set 1; any other type, such as a leader of type 2, gets set
			// 0.
			call2.set = mem.chatType == 0 ? 1:0;
			startSubmit(call2);
			break;
		}
	}

	@Override
	void updateViewWithSendReadTalk() {
		
	}
	@Override
	void updateView() {
		
	}
	@Override
	void updateTalkJoinUser() {
		users = dbHelper.queryUsersByThreadId(threadId, -1);
		// An empty member list ends the screen with result 2.
		if(users.size() ==0){
			setResult(2);
			finish();
			return;
		}
		// Result 1 is set whenever members exist, before senderChatType is taken from the current
		// user's row.
		setResult(1);
		for(User user: users){
			if(user.userid.equals(userId)){
				senderChatType = user.chatType;
			}
		}
		joinedUserAdapter.notifyDataSetChanged();
	}
	private boolean isGroup(){
		return curThread.isGroup == 1;
	}
	
}
