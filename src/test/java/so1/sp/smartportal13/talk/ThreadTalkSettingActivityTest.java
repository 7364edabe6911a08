/*
 * Robolectric tests for the talk settings screen, run against a local HTTP stub and a freshly
 * reset database helper. setUp writes the server's member list to a temp file and points the
 * "setting" preferences at the stub's port. It then seeds threads 1 to 4, five users, memberships
 * and three messages, and opens thread 1. Server requests finish on a background thread, so tests
 * that press a submitting control go through click or await, which sleep and drain the main looper
 * so the UI callback runs.
 */
package so1.sp.smartportal13.talk;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import so1.sp.smartportal13.R;
import stubs.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class ThreadTalkSettingActivityTest {
	HttpServer server;
	TalkDatabaseHelper db;
	ThreadTalkSettingActivity a;

	@Before
	public void setUp() throws Exception {
		File data = File.createTempFile("talk", "");
		// Each line is threadId, userid, chatType and readId; in thread 1, b has read up to
		// message 5, which the ban test expects back as lowId.
		Files.writeString(data.toPath(), "1 me 1 0\n1 b 0 5\n1 c 2 0\n4 me 1 0\n4 b 0 0");
		// Port 0 lets the system pick a free port, which is then read back into the server
		// setting.
		server = TalkServer.start(0, data);
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putString("userId", "me")
				.putString("server", "http://localhost:" + server.getAddress().getPort() + "/").commit();
		// Without this reset, the helper and database from an earlier test would be reused.
		TalkDatabaseHelper.instance = null;
		db = TalkDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Thread 1 is a group of me, b and c; thread 2 is a one-to-one; thread 3 is a group with
		// no local members; thread 4 is a group of me and b. Only thread 1 has messages: msgIds 4
		// and 6 are text and 7 is a photo.
		for(String sql : new String[]{"threads VALUES (1,1,0),(2,0,0),(3,1,0),(4,1,0)",
				"users VALUES ('me','Me',0),('b','Bo',1),('c','Cy',0),('d','Di',0),('e','Ed',0)",
				"talk_join_user VALUES (1,'me',1),(1,'b',0),(1,'c',2),(2,'me',0),(2,'b',0),(4,'me',1),(4,'b',0)",
				"messages VALUES (1,4,0,'',2,0),(1,6,0,'',2,0),(1,7,1,'',1,0)"}){
			db.exec("INSERT INTO " + sql);
		}
		a = open(1);
	}
	@After
	public void tearDown(){
		server.stop(0);
	}
	ThreadTalkSettingActivity open(long threadId){
		// setup() drives create, start and resume, so the screen is fully built when it is
		// returned.
		return buildActivity(ThreadTalkSettingActivity.class, new Intent().putExtra("threadId", threadId)).setup().get();
	}
	View row(int position){
		// Position 0 of a group's adapter is the Invite row, so members start at position 1.
		return a.joinedUserAdapter.getView(position, null, a.joinedList);
	}
	String name(View row){
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}
	boolean shown(View row, int id){
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}
	String query(String sql){
		return DatabaseUtils.stringForQuery(db.getReadableDatabase(), sql, null);
	}
	void await() throws InterruptedException {
		// Forty rounds of 25 ms give a request about a second to come back before the assertions
		// run.
		for(int i = 0; i < 40; i++){
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	void click(View view) throws InterruptedException {
		view.performClick();
		await();
	}
	void confirm() throws InterruptedException {
		// -1 is DialogInterface.BUTTON_POSITIVE, the OK button.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(-1));
	}
	Intent started(){
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void groupTalkShowsInviteRowMembersAndTheirButtons(){
		View me = row(1), b = row(2), c = row(3);
		assertEquals("Invite", name(row(0)));
		assertEquals("Me (me) Leader", name(me));
		assertEquals("Cy Leader", name(c));
		assertFalse(shown(me, R.id.btn_ban) || shown(me, R.id.btn_set_leader));
		// Cy has chatType 2, and that row's leader button must show as selected.
		assertTrue(shown(b, R.id.btn_ban) && shown(b, R.id.btn_set_leader) && c.findViewById(R.id.btn_set_leader).isSelected());
		// Reusing b's row as convertView for the Invite position must hide the ban button again.
		assertFalse(shown(a.joinedUserAdapter.getView(0, b, a.joinedList), R.id.btn_ban));
	}
	@Test
	public void titleAndMissingTalksCloseAndOneToOneHasNoInviteRow(){
		a.findViewById(R.id.str_id).performClick();
		// Covers three closing cases: clicking the title, an unknown thread 99, and no threadId
		// extra at all.
		assertTrue(a.isFinishing() && open(99).isFinishing() && buildActivity(ThreadTalkSettingActivity.class).setup().get().isFinishing());
		// Thread 3 exists but has no local members, and opening it ends with result code 2.
		assertEquals(2, shadowOf(open(3)).getResultCode());
		a = open(2);
		// In the one-to-one thread 2 there is no Invite row, so position 0 is already a member.
		assertEquals("Me (me)", name(row(0)));
	}
	@Test
	public void notifyTurnsOn() throws Exception {
		click(a.btnNotify);
		assertEquals("Notify: on", a.btnNotify.getText().toString());
		// The new notify flag must reach the local threads row, not only the button text.
		assertEquals(1, db.queryThreadById(1).notify);
	}
	@Test
	public void invitePicksOutsidersAndJoinsThem() throws Exception {
		click(row(0));
		Intent pick = started();
		ChatSelectUserActivity s = buildActivity(ChatSelectUserActivity.class, pick).setup().get();
		// Pressing OK with nothing ticked must leave no result intent.
		s.onClick(null);
		assertNull(shadowOf(s).getResultIntent());
		s = buildActivity(ChatSelectUserActivity.class, pick).setup().get();
		// The outsiders of thread 1 are d and e, so ticking positions 0 and 1 picks both of them.
		s.list.setItemChecked(0, true);
		s.list.setItemChecked(1, true);
		s.onClick(null);
		// The picker's result is fed back by hand, as Robolectric does not return it on its own.
		shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		await();
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("me,b,c,d,e", query("SELECT group_concat(userid) FROM talk_join_user WHERE threadId = 1"));
		// The invite is recorded as a system message with msgId -1.
		assertEquals("Me invited Di, Ed.", query("SELECT msg FROM messages WHERE msgId = -1"));
	}
	@Test
	public void banRemovesMemberAndLastBanCloses() throws Exception {
		click(row(2).findViewById(R.id.btn_ban));
		assertEquals("Bo removed.", getTextOfLatestToast());
		assertEquals("Bo left.", query("SELECT msg FROM messages WHERE msgId = -1"));
		// Bo's readId 5 comes back as lowId, so message 6 drops from 2 to 1 while message 4 stays
		// at 2.
		assertEquals("2,1", query("SELECT group_concat(nonReadCnt) FROM messages WHERE type = 0"));
		// Only the Invite row, Me and Cy remain.
		assertEquals(3, a.joinedUserAdapter.getCount());
		a = open(4);
		row(2).findViewById(R.id.btn_ban).performClick();
		// In thread 4 Bo is the only other member, and this ban goes through a confirmation
		// dialog.
		confirm();
		assertEquals(2, shadowOf(a).getResultCode());
	}
	@Test
	public void leaveClosesWithResult3() throws Exception {
		a.findViewById(R.id.btn_exit).performClick();
		confirm();
		assertEquals(3, shadowOf(a).getResultCode());
	}
	@Test
	public void leaderIsGranted() throws Exception {
		click(row(2).findViewById(R.id.btn_set_leader));
		assertEquals("Bo is leader.", getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Bo's chatType becomes 2 through ReqSetLeader with set 1, while Me and Cy keep 1 and 2.
		assertEquals("1,2,2", query("SELECT group_concat(chatType) FROM talk_join_user WHERE threadId = 1"));
	}
	@Test
	public void galleryShowsPhotosAndItsAnswerCloses(){
		a.findViewById(R.id.btn_gallery).performClick();
		Intent intent = started();
		TalkGalleryActivity g = buildActivity(TalkGalleryActivity.class, intent).setup().get();
		// Message 7 is the only photo, so the grid has one cell.
		assertEquals(1, ((GridView) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0)).getCount());
		shadowOf(a).receiveResult(intent, 1, null);
		// A gallery result of 1 makes the settings screen set result code 3.
		assertEquals(3, shadowOf(a).getResultCode());
	}
	@Test
	public void memberRowOpensProfile(){
		row(1).performClick();
		// Tapping one's own row sets hideChat, and another member's row passes that user's type (1
		// for Bo).
		assertTrue(started().getBooleanExtra("hideChat", false));
		row(2).performClick();
		Intent intent = started();
		assertEquals(1, intent.getIntExtra("userType", 0));
		assertEquals("Bo", name(buildActivity(DetailUserActivity.class, intent).setup().get().getWindow().getDecorView()));
	}
	@Test
	public void refusedRequestsToastAndServerDownAlerts() throws Exception {
		// The server stub has no member d in thread 1, so it answers err 1.
		a.sendReqExitGroupTalk("d");
		await();
		assertEquals("Could not remove Di. Try again later.", getTextOfLatestToast());
		// Me and Bo, taken from thread 4, are already members of thread 1 on the server, so the
		// invite is refused as a whole.
		a.onActivityResult(1, 1, new Intent().putExtra("users", db.queryUsersByThreadId(4, 2)));
		await();
		assertEquals("Could not invite Me, Bo. Try again later.", getTextOfLatestToast());
		server.stop(0);
		// With the server stopped, the connection itself fails and err stays -1, which the screen
		// reports in an alert rather than a toast.
		a.sendReqExitGroupTalk("me");
		await();
		assertEquals("Could not leave.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
