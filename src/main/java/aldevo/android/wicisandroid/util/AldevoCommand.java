/*
 * Holds one queued command: its CMD kind and JSON payload, plus a processed flag that starts false
 * and a public attempt counter that starts at zero.
 */
package aldevo.android.wicisandroid.util;

import org.json.JSONObject;

public class AldevoCommand {
	
	public enum CMD {
		post,
		sendMessage,
		sendSOS,
		sendPicture};
	JSONObject data;
	CMD command;
	boolean processed;
	public int attempts;
	
	public AldevoCommand(CMD command, JSONObject data) {
		this.data = data;
		this.command = command;
		this.processed = false;
		this.attempts = 0;
	}
	
	public boolean getProcessed() {
		return processed;
	}
	
	public JSONObject getData() {
		return data;
	}
	
	public CMD getCommand() {
		return command;
	}

}
