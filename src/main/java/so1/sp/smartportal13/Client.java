/*
 * Sends a request object to the server as a form-encoded POST and maps the JSON answer back onto a
 * response object. Each Req subclass is paired by name with a Res subclass nested in the same
 * class, and submit finds that pair by reflection, so the two must share the suffix after Req and
 * Res. The request's public fields, including the inherited sender and threadId, become the form
 * body. The URL path is the request's simple class name appended to the server base.
 */
package so1.sp.smartportal13;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.URLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class Client {
	public static class Req {
		public String sender;
		public long threadId;
	}
	public static class Res {
		// -1: no valid answer
		public int err = -1;
	}
	public static class ReqInviteToGroupTalk extends Req { public String userids; }
	public static class ResInviteToGroupTalk extends Res {}
	public static class ReqExitGroupTalk extends Req { public String userid; }
	public static class ResExitGroupTalk extends Res { public long lowId; }
	public static class ReqSetLeader extends Req { public String userid; public int set; }
	public static class ResSetLeader extends Res {}
	public static class ReqSetNotify extends Req { public int set; }
	public static class ResSetNotify extends Res {}

	// POSTs req's fields to server + its class name; the JSON answer fills the matching Res.
	public static Res submit(String server, Req req){
		Res res = null;
		try {
			// Client$ReqSetLeader becomes Client$ResSetLeader; the Res class needs a public
			// no-argument constructor for newInstance.
			res = (Res) Class.forName(req.getClass().getName().replace("$Req", "$Res")).newInstance();
			StringBuilder body = new StringBuilder();
			for(Field f : req.getClass().getFields()){
				// Values go through String.valueOf, so a null field is sent as the text "null";
				// the body ends with a trailing '&'.
				body.append(f.getName()).append('=').append(URLEncoder.encode(String.valueOf(f.get(req)), "UTF-8")).append('&');
			}
			URLConnection con = new URL(server + req.getClass().getSimpleName()).openConnection();
			con.setDoOutput(true);
			con.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// The \A delimiter makes next() return the whole response body as one token.
			JSONObject json = new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			for(Field f : res.getClass().getFields()){
				// Every public field of the Res, err included, must appear as a JSON key; a
				// missing key makes json.get throw, leaving only the fields set before it.
				f.set(res, json.get(f.getName()));
			}
		} catch (Exception e) {
			res.err = -1;
		}
		return res;
	}
}
