/*
 * Signs in to a web SMS service with a ticket and an id through a chain of HTTP requests. Along
 * the way it scrapes a redirect path, cookies and two free-message counts from the responses, then
 * sends messages through the same session. One request object and one client are reused for every
 * call, and each request reconnects before navigating. The constructor runs connect and sendSMS
 * relies on its results; if connect throws, the error is only printed and the fields keep whatever
 * was set.
 */
package zalnetra.natelib.msg;

import zalnetra.natelib.util.HttpClient;
import zalnetra.natelib.util.HttpOutgoingMsg;
import zalnetra.natelib.util.MsgUtil;

public class NateSMS {
	private String cookie = null;
	private String ticket = null;
	private String id = null;
	private HttpClient httpClient = null;
	private HttpOutgoingMsg request = null;

	private int freeCount = 0;
	/**
	 * Stays -1 until connect scrapes the real value.
	 */
	private int freePlusCount = -1;

	private String buildBody() {
		StringBuffer buff = new StringBuffer();
		buff.append("t=");
		buff.append(ticket);
		// The param value is percent-encoded: %3f, %3d and %26 stand for ?, = and &, and mobile is
		// left empty.
		buff.append("&code=G009&param=%3fTICKET%3d");
		buff.append(ticket);
		buff.append("%26ID%3d");
		buff.append(id);
		buff.append("%26mobile%3d");
		return buff.toString();
	}
	private String countParams() {
		StringBuffer param = new StringBuffer();
		param.append("&freeCnt=");
		param.append(freeCount);
		param.append("&fplusCnt=");
		param.append(freePlusCount);
		return param.toString();
	}

	public NateSMS(String ticket, String id) {
		this.ticket = ticket;
		this.id = id;
		connect();
	}

	public void connect() {
		String body = null;
		try {
			request = new HttpOutgoingMsg("POST", "br.nate.com", "/index.php");
			request.setBody(buildBody());
			httpClient = new HttpClient();
			httpClient.makeConnection("br.nate.com");
			httpClient.setMessage(request);
			body = httpClient.navigate();

			int idxl = body.indexOf("location.href");
			// The path starts 17 characters past location.href and ends just before the ';">
			// sequence.
			String location = body.substring(idxl + 17, body.indexOf("'" + ";\">"));

			request.set("GET", "sms.nate.com", location);
			httpClient.makeConnection("sms.nate.com");
			body = httpClient.navigate();
			// "Set-Cookie: " is 12 characters long. The first cookie runs from there through the
			// first ';' after it, inclusive.
			String cook1 = body.substring(body.indexOf("Set-Cookie: ") + 12, body.indexOf(";", body.indexOf("Set-Cookie: ")) + 1);
			// The second cookie starts 18 characters past the first path=/ and runs up to, but not
			// including, the next ';'.
			String cook2 = body.substring(body.indexOf("path=/") + 18, body.indexOf(";", body.indexOf("path=/") + 18));
			cookie = cook1 + ' ' + cook2;

			// The count markers are searched only inside the first form.
			String data = body.substring(body.indexOf("<form action"), body.indexOf("</form>"));
			// The marker is 38 characters long; the extra 1 skips the opening quote, and the value
			// runs to the closing quote.
			int idxf = data.indexOf("<input type=hidden name=freeCnt value=") + 38 + 1;
			String count = data.substring(idxf, data.indexOf("\"", idxf));
			freeCount = Integer.parseInt(count);
			int idxf2 = data.indexOf("<input type=hidden name=fplusCnt value=") + 39 + 1;
			String count2 = data.substring(idxf2, data.indexOf("\"", idxf2));
			freePlusCount = Integer.parseInt(count2);

			request.set("POST", "sms.nate.com",
					"/nateon_tui/index.jsp");
			// The scraped cookie and redirect path go on the next two requests, whose responses
			// are not read.
			request.Cookie = cookie;
			request.Referer = location;
			request.setBody("mobile=&ticket=" + ticket + countParams());
			httpClient.makeConnection("sms.nate.com");
			httpClient.navigate();

			request.set("POST", "sms.nate.com",
					"/nateon_tui/sms.jsp");
			request.Referer = httpClient.getVisitedURL();
			request.setBody("msg=&mobile=&mode=&id=&url=&price=&title=&xtfile=&giffile=&tctype=" +
					"&t=" + ticket + "&category=0" + countParams());
			httpClient.makeConnection("sms.nate.com");
			httpClient.navigate();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the message text is escaped; receiver and sender go into the URL as given. Returns true
	 * only if the final page contains "function start", and any exception returns false.
	 */
	public boolean sendSMS(String message, String receiver, String sender) {
		try {
			String msg = escape(message);
			String url = "/servlets/NateonSparrow?receivenum=" + receiver + "&receivename=%20&v_message=" +
					msg + "&sendnum=" + sender +
					"&rsvdate=000000000000&display=MMS&freeA";

			request.Referer = httpClient.getVisitedURL();
			request.set("POST", "sms.nate.com", url);
			request.setBody("msg=&isFirst=first");
			httpClient.makeConnection("sms.nate.com");
			String body = httpClient.navigate();
			// the response names the next page between single quotes
			int idx = body.indexOf("'") + 1;
			String next = body.substring(idx, body.indexOf("'", idx));
			// The follow-up GET is sent with no referer.
			request.Referer = null;
			request.set("GET", "sms.nate.com", next);
			httpClient.makeConnection("sms.nate.com");
			body = httpClient.navigate();
			MsgUtil.println(body);
			if (body.indexOf("function start") < 0) {
				return false;
			}
			// The count is kept locally and is not read again from the server.
			freeCount--;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Runs the same send flow after a five-second wait with fixed text and numbers, printing the
	 * final page without checking it or changing freeCount.
	 */
	public void testSend() {
		try {
			System.err.println("please wait");
			Thread.sleep(5 * 1000);
			System.err.println("HAHAHA");
			String msg = escape("흐음...-_-");
			String receiver = "01000000000";
			String sender = receiver;
			String url = "/servlets/NateonSparrow?receivenum=" + receiver + "&receivename=%20&v_message=" +
					msg + "&sendnum=" + sender +
					"&rsvdate=000000000000&display=MMS&freeA";
			request.Referer = httpClient.getVisitedURL();
			request.set("POST", "sms.nate.com", url);
			request.setBody("msg=&isFirst=first");
			httpClient.makeConnection("sms.nate.com");
			String body = httpClient.navigate();

			int idx = body.indexOf("'") + 1;
			String next = body.substring(idx, body.indexOf("'", idx));
			request.Referer = null;
			request.set("GET", "sms.nate.com", next);
			httpClient.makeConnection("sms.nate.com");
			body = httpClient.navigate();
			System.out.println(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chars above 127 become %u plus four uppercase hex digits, other chars outside the safe set
	 * become % plus two, and safe chars pass through unchanged.
	 */
	public static String escape(String str) {
		StringBuffer buf = new StringBuffer();
		char ch;
		String exclude = "*+-./0123456789@ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
				"_abcdefghijklmnopqrstuvwxyz";

		for (int i = 0; i < str.length(); i++) {
			ch = str.charAt(i);

			if (ch > 127) { // 유니코드
				buf.append("%u");
				// OR-ing with 0x10000 forces five hex digits, and dropping the first leaves four:
				// 0xE9 gives 100e9, which becomes %u00E9.
				buf.append(Integer.toHexString(0x10000 | ch).substring(1).toUpperCase());
			} else if (exclude.indexOf((int) ch) == -1) { // not in the safe set
				buf.append('%');
				// Pads codes up to 15 to two digits: newline (10) becomes %0A, while space (32)
				// becomes %20.
				if (ch <= 15) {
					buf.append('0');
				}
				buf.append(Integer.toHexString((int) ch).toUpperCase());
			} else {
				buf.append(ch);
			}
		}

		return buf.toString();
	}

	public int getFreeCnt() {
		return freeCount;
	}

	public int getFreePlusCnt() {
		return freePlusCount;
	}
}
