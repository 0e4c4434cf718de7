/*
 * Unit tests of message formatting and parsing, with no network involved: the plain command line,
 * an InstanceMessage round trip through its text form, the MESG forms MimeMessage accepts with and
 * without font fields, and NateSMS.escape.
 */
package zalnetra.natelib.msg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalnetra.natelib.entity.NateFont;

class MsgTest {
	@Test
	void messageLine() {
		Message m = new Message("hi hello world", 0);
		// SetMessage replaces the constructor's text; the line becomes command, trid, text and
		// CRLF.
		m.SetMessage("MSG", "hi hello world", 7);
		assertEquals("MSG 7 hi hello world\r\n", m.toString());
	}

	@Test
	void instanceMessageRoundTrip() {
		NateFont font = new NateFont("돋움", "B", "10", "255");
		InstanceMessage sent = new InstanceMessage("me@x", "peer@x", " hello there\r\nsecond ", font);
		String text = sent.toString();
		assertTrue(text.startsWith("IMSG\r\ncontenttype:text\r\ndate:"), text);
		// Length 20 counts "hello there\r\nsecond " once the leading space is dropped: 11 + 2 + 7.
		assertTrue(text.contains("\r\nlength:20\r\n"), text);
		assertTrue(text.contains("\r\ntitle:hello%20there\r\nuuid:"), text);
		assertTrue(text.endsWith("\r\n\r\nhello there\r\nsecond "), text);

		InstanceMessage got = new InstanceMessage(text);
		assertEquals("me@x", got.getFrom());
		assertEquals("peer@x", got.getRef());
		// getMessage and getTitle give only the first line of the body.
		assertEquals("hello there", got.getMessage());
		assertEquals("hello there", got.getTitle());
		assertArrayEquals(font.toArrayString(), got.getFont().toArrayString());
	}

	@Test
	void mimeMessageForms() {
		// Three %09-separated fields come before the text, and the first is the font name; the
		// text itself stays escaped.
		MimeMessage withFont = new MimeMessage("MESG 3 me@x MSG 돋움%09B%090%09hi%20there");
		assertEquals("me@x", withFont.getNateID());
		assertEquals("돋움", withFont.getFontName());
		assertEquals("hi%20there", withFont.getMessage());

		MimeMessage plain = new MimeMessage("MESG 3 me@x MSG hello");
		// Without those fields the font name falls back to 굴림, the same default as NateFont.
		assertEquals("굴림", plain.getFontName());
		assertEquals("hello", plain.getMessage());
		assertTrue(plain.isSuccess());

		// an escaped tab in the text
		assertEquals("a%09b", new MimeMessage("MESG 3 me@x MSG a%09b").getMessage());
		// A lone %09 inside the text is not taken for a font separator, with or without the font
		// fields in front.
		assertEquals("a%09b", new MimeMessage("MESG 3 me@x MSG 돋움%09B%090%09a%09b").getMessage());

		assertFalse(new MimeMessage("me@x", true).isSuccess());
	}

	@Test
	void smsEscape() {
		// Non-ASCII characters become %uXXXX, a space %20 and a tab %09, as in JavaScript's
		// escape.
		assertEquals("%uC548%uB155%20a%09b", NateSMS.escape("안녕 a\tb"));
	}
}
