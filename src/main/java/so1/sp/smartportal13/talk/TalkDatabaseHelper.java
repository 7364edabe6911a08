/*
 * Local SQLite store for talk threads, users, thread membership and messages, reached through one
 * process-wide instance. Reads bind numeric ids as strings, and writes pass them as objects. All
 * user queries go through queryUsers, which reads the columns by position, so each query must
 * select userid, name, type and a chatType value, using 0 where no membership row is involved.
 * Transactions are exposed as separate begin, successful and end calls that callers must pair.
 */
package so1.sp.smartportal13.talk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class TalkDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Package-visible so a test can reset it to null and get a fresh helper.
	 */
	static TalkDatabaseHelper instance;

	/**
	 * Serializable so it can travel in Intent extras, either alone or inside an ArrayList.
	 */
	public static class User implements Serializable {
		public String userid;
		public String name;
		public int type;
		public int chatType;
		public String getName(){
			return name;
		}
	}
	/**
	 * Mirrors a threads row; wherever it is imported, this name hides java.lang.Thread.
	 */
	public static class Thread {
		public int isGroup;
		public int notify;
	}

	public static synchronized TalkDatabaseHelper getInstance(Context context){
		if(instance == null){
			// Keeps the application context, so no activity is held by the singleton.
			instance = new TalkDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}
	TalkDatabaseHelper(Context context){
		super(context, "talk.db", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// messages.type: 0 text, 1 photo (msg: its URL), 2 system
		for(String table : new String[]{"threads (id INTEGER PRIMARY KEY, isGroup INTEGER, notify INTEGER)",
				"users (userid TEXT PRIMARY KEY, name TEXT, type INTEGER)",
				"talk_join_user (threadId INTEGER, userid TEXT, chatType INTEGER)",
				"messages (threadId INTEGER, msgId INTEGER, type INTEGER, msg TEXT, nonReadCnt INTEGER, time INTEGER)"}){
			// Each entry is a table name plus its column list, so one loop creates all four
			// tables.
			db.execSQL("CREATE TABLE " + table);
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	public static int getType(int set){
		// Turns a leader flag into a chatType: set 1 gives 2 and anything else gives 0, the same
		// mapping the server stub stores.
		return set == 1 ? 2 : 0;
	}
	public void beginTransaction(){
		// endTransaction without a preceding setTransactionSuccessful rolls back everything since
		// beginTransaction.
		getWritableDatabase().beginTransaction();
	}
	public void setTransactionSuccessful(){
		getWritableDatabase().setTransactionSuccessful();
	}
	public void endTransaction(){
		getWritableDatabase().endTransaction();
	}
	void exec(String sql, Object... args){
		getWritableDatabase().execSQL(sql, args);
	}
	public Thread queryThreadById(long threadId){
		// Returns null when no thread has this id.
		Cursor c = getReadableDatabase().rawQuery("SELECT isGroup, notify FROM threads WHERE id = ?", new String[]{"" + threadId});
		Thread thread = null;
		if(c.moveToFirst()){
			thread = new Thread();
			thread.isGroup = c.getInt(0);
			thread.notify = c.getInt(1);
		}
		c.close();
		return thread;
	}
	public void updateThread(Thread thread, long threadId){
		// Only notify is written; the isGroup value is ignored.
		exec("UPDATE threads SET notify = ? WHERE id = ?", thread.notify, threadId);
	}
	ArrayList<User> queryUsers(String sql, String... args){
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		ArrayList<User> users = new ArrayList<User>();
		while(c.moveToNext()){
			User user = new User();
			user.userid = c.getString(0);
			user.name = c.getString(1);
			user.type = c.getInt(2);
			user.chatType = c.getInt(3);
			users.add(user);
		}
		c.close();
		return users;
	}
	public User getUserByUserId(String userid){
		// Throws IndexOutOfBoundsException for an unknown userid, since get(0) is taken on an
		// empty list.
		return queryUsers("SELECT userid, name, type, 0 FROM users WHERE userid = ?", userid).get(0);
	}
	public ArrayList<User> queryUsersByThreadId(long threadId, int limit){
		// Ordered by the membership rowid, so members come in join order; limit 2 returns only the
		// first two members.
		return queryUsers("SELECT userid, name, type, chatType FROM talk_join_user JOIN users USING (userid)"
				+ " WHERE threadId = ? ORDER BY talk_join_user.rowid LIMIT ?", "" + threadId, "" + limit);
	}
	public ArrayList<User> queryUsersNotInThread(long threadId){
		// Returns every known user with no membership row in the thread, each with chatType 0.
		return queryUsers("SELECT userid, name, type, 0 FROM users WHERE userid NOT IN"
				+ " (SELECT userid FROM talk_join_user WHERE threadId = ?)", "" + threadId);
	}
	public ArrayList<String> queryPhotoUrls(long threadId){
		// Type 1 messages hold a photo URL in msg.
		Cursor c = getReadableDatabase().rawQuery("SELECT msg FROM messages WHERE threadId = ? AND type = 1", new String[]{"" + threadId});
		ArrayList<String> urls = new ArrayList<String>();
		while(c.moveToNext()){
			urls.add(c.getString(0));
		}
		c.close();
		return urls;
	}
	public void insertTalkJoinUser(String userid, int chatType, long threadId){
		// Values bind in the table's column order (threadId, userid, chatType), not in the
		// parameter order.
		exec("INSERT INTO talk_join_user VALUES (?, ?, ?)", threadId, userid, chatType);
	}
	public void updateTalkJoinUserWithType(int chatType, String userid, long threadId){
		exec("UPDATE talk_join_user SET chatType = ? WHERE userid = ? AND threadId = ?", chatType, userid, threadId);
	}
	public void deleteTalkJoinUserByUserid(long threadId, String userid){
		exec("DELETE FROM talk_join_user WHERE threadId = ? AND userid = ?", threadId, userid);
	}
	public void insertSystemMsg(String msg, long threadId, long msgId, long time){
		// System messages are type 2 with nonReadCnt 0, so unread counts never apply to them.
		exec("INSERT INTO messages VALUES (?, ?, 2, ?, 0, ?)", threadId, msgId, msg, time);
	}
	public void decreaseTalkNonReadCntOverLowId(long lowId, long threadId){
		// Each call lowers by one the unread count of messages after lowId, never below zero; with
		// lowId 5, msgIds 6 and 7 drop but 4 stays.
		exec("UPDATE messages SET nonReadCnt = nonReadCnt - 1 WHERE threadId = ? AND msgId > ? AND nonReadCnt > 0", threadId, lowId);
	}
}
