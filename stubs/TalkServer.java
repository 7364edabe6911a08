// Stand-in for the talk server: answers the app's four requests and serves photos (see README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves HTTP on localhost: a photo/ path returns the matching .png beside the data file, and any
 * other path is a request name answered from an in-memory member table, seeded from the data file,
 * with a JSON err code; empty output gives 404.
 */
public class TalkServer implements HttpHandler {
	// "threadId userid" -> {chatType, readId, notify}
	final Map<String, String[]> members = new HashMap<String, String[]>();
	final File dir;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new TalkServer(data));
		server.start();
		return server;
	}
	TalkServer(File data) throws IOException {
		dir = data.getAbsoluteFile().getParentFile();
		for(String line : Files.readAllLines(data.toPath())){
			String[] f = line.split(" ");
			members.put(f[0] + " " + f[1], new String[]{f[2], f[3], "1"});
		}
	}
	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(1);
		File photo = new File(dir, path.replace("photo/", "") + ".png");
		Map<String, String> p = new HashMap<String, String>();
		for(String pair : new String(x.getRequestBody().readAllBytes(), "UTF-8").split("&")){
			String[] kv = pair.split("=", 2);
			p.put(kv[0], URLDecoder.decode(kv[kv.length - 1], "UTF-8"));
		}
		byte[] out = !path.startsWith("photo/") ? answer(path, p).getBytes("UTF-8") : photo.isFile() ? Files.readAllBytes(photo.toPath()) : new byte[0];
		x.sendResponseHeaders(out.length == 0 ? 404 : 200, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}
	synchronized String answer(String req, Map<String, String> p){
		String talk = p.get("threadId") + " ";
		String[] member = members.get(talk + p.get(req.equals("ReqSetNotify") ? "sender" : "userid"));
		if(req.equals("ReqInviteToGroupTalk")){
			String[] ids = p.get("userids").split(",");
			for(String id : ids){
				if(members.containsKey(talk + id)){
					return "{\"err\":1}";
				}
			}
			for(String id : ids){
				members.put(talk + id, new String[]{"0", "0", "1"});
			}
		}else if(member == null){
			return "{\"err\":1}";
		}else if(req.equals("ReqExitGroupTalk")){
			members.remove(talk + p.get("userid"));
			return "{\"err\":0,\"lowId\":" + member[1] + "}";
		}else if(req.equals("ReqSetLeader")){
			member[0] = "1".equals(p.get("set")) ? "2" : "0";
		}else if(req.equals("ReqSetNotify")){
			member[2] = p.get("set");
		}else{
			return "{\"err\":1}";
		}
		return "{\"err\":0}";
	}
}
