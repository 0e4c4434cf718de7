/*
 * Represents an IMSG instant message as a map of text headers plus a one-line body. It is either
 * parsed from received text or built from sender, receiver, text and font. Built messages get
 * random session and uuid headers, the current date and font headers, and toString writes the
 * headers in sorted key order before the body.
 */
package zalnetra.natelib.msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import zalnetra.natelib.entity.NateFont;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.util.DateUtil;
import zalnetra.natelib.util.MsgUtil;

public class InstanceMessage extends Message {
	/**
	 * Header names mapped to values; font headers merge into this same map after the other
	 * headers, so a font key matching another header overwrites it.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String message = null;
	private NateFont font = null;
	private NateFriend friend = null;

	public InstanceMessage() {

	}
	public InstanceMessage(String sender, String receiver, String msg) {
		this(sender, receiver, msg, null);
	}

	public InstanceMessage(String part) {
		headers.clear();
		// Each header line is split at its first colon, and only the one line after the first
		// blank line becomes the body.
		String[] lines = MsgUtil.getRealString(part).split("\r\n");
		int i = 0;
		for (i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.equals("IMSG"))
				continue;
			if (line.equals("")) {
				// Steps past the blank line so that lines[i] below is the body line.
				i++;
				break;
			}
			int idx = line.indexOf(":");
			headers.put(line.substring(0, idx), line.substring(idx + 1));
		}
		message = lines[i];
	}
	public void setFriend(NateFriend nf) {
		this.friend = nf;
	}
	public NateFriend getFriend() {
		return this.friend;
	}

	public InstanceMessage(String sender, String receiver, String msg, NateFont font) {
		startLine = "IMSG";
		endLine = "IMSG";
		headers.clear();
		message = msg.trim();
		String title = message.split("\r\n")[0];

		// The title is the first line of the trimmed text, with spaces encoded as %20.
		headers.put("title", title.replaceAll(" ", "%20"));
		headers.put("from", sender);
		headers.put("ref", receiver);
		headers.put("date", DateUtil.getFormattedDate());
		headers.put("session_id", generateSessionId() + "");
		headers.put("uuid", generateUuid());
		headers.put("contenttype", "text");
		// Byte count in the platform charset, plus one for the trailing space that toString
		// appends after the body.
		headers.put("length", (message.getBytes().length + 1) + "");
		if (font == null) {
			this.font = new NateFont();
		} else {
			this.font = font;
		}
		addFontHeaders(this.font);
	}
	private void addFontHeaders(NateFont font) {
		String[] fontHeaders = font.toArrayString();
		for (String header : fontHeaders) {
			int idx = header.indexOf(":");
			headers.put(header.substring(0, idx), header.substring(idx + 1));
		}
	}
	private void replaceHeader(String key, String value) {
		headers.remove(key);
		headers.put(key, value);
	}
	public void setRecv(String recv) {
		replaceHeader("ref", recv);
	}

	public String toString() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(headers.keySet());
		// HashMap iteration order is unspecified, so sorting keeps the output order stable.
		Collections.sort(keys);
		StringBuffer sb = new StringBuffer("IMSG").append("\r\n");
		for (int i = 0; i < headers.size(); i++) {
			sb.append(keys.get(i));
			sb.append(':');
			sb.append(headers.get(keys.get(i)));
			sb.append("\r\n");
		}
		sb.append("\r\n");
		sb.append(message);
		sb.append(' ');
		return sb.toString();
	}

	public String getFrom() {
		return headers.get("from");
	}
	public String getRef() {
		return headers.get("ref");
	}

	public int getLength() {
		// Counts the bytes of the full serialized form, which is rebuilt on every call.
		return this.toString().getBytes().length;
	}

	private int generateSessionId() {
		// Values below 100000 are shifted up, so ids always have six digits: 5000 becomes 128456,
		// and the range is 100000 to 999998.
		int id = (int) (Math.random() * 999999);
		if (id < 100000)
			id += 123456;
		return id;
	}
	private String generateUuid() {
		StringBuffer sb = new StringBuffer();
		sb.append(randomHex(8) + "-");
		sb.append(randomHex(4) + "-");
		sb.append(randomHex(4) + "-");
		sb.append(randomHex(4) + "-");
		sb.append(randomHex(12));
		return sb.toString();
	}
	private String randomHex(int len) {
		StringBuffer uuid = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			int val = (int) (Math.random() * 16);
			// A leading zero is bumped to 1, so each group starts with a nonzero lowercase hex
			// digit.
			if (i == 0 && val == 0)
				val++;
			uuid.append(Character.forDigit(val, 16));
		}
		return uuid.toString();
	}

	public String getContenttype() {
		return headers.get("contenttype");
	}

	public String getDate() {
		return headers.get("date");
	}

	public String getMessage() {
		return message;
	}

	public NateFont getFont() {
		// Only the building constructor sets font; parsed messages get a new font built from their
		// font headers on each call.
		if (font != null) {
			return font;
		}
		return new NateFont(headers.get("font-name"), headers.get("font-style"),
				headers.get("font-size"), headers.get("font-color"));
	}

	public String getTitle() {
		return headers.get("title");
	}
	public void setFrom(String from) {
		replaceHeader("from", from);
	}
	public void setRef(String ref) {
		replaceHeader("ref", ref);
	}

	public static void main(String[] args) {
		new InstanceMessage();

	}

}
