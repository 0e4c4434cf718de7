package zalnetra.natelib.msg;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalnetra.natelib.Stub;

class SmsTest {
	static Stub sms;

	@BeforeAll
	static void start() throws Exception {
		sms = new Stub("SmsServer", "3");
		proxy(sms);
	}

	@AfterAll
	static void stop() {
		sms.close();
	}

	static void proxy(Stub stub) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + stub.port);
	}

	@Test
	void login() {
		NateSMS s = new NateSMS("ticket", "me");
		assertEquals(3, s.getFreeCnt());
		assertEquals(0, s.getFreePlusCnt());
	}

	@Test
	void send() throws Exception {
		NateSMS s = new NateSMS("ticket", "me");
		assertTrue(s.sendSMS("안녕 hi", "01011112222", "01033334444"));
		// One send uses one of the three free messages, leaving 2.
		assertEquals(2, s.getFreeCnt());
		assertTrue(sms.printed("SMS to 01011112222 from 01033334444: 안녕 hi"));
	}

	@Test
	void refusedSends() throws Exception {
		// An empty ticket gets no session: free count 0, plus count -1, and the send is refused.
		NateSMS none = new NateSMS("", "me");
		assertEquals(0, none.getFreeCnt());
		assertEquals(-1, none.getFreePlusCnt());
		assertFalse(none.sendSMS("hi", "01011112222", "01033334444"));

		try (Stub empty = new Stub("SmsServer", "0")) {
			proxy(empty);
			NateSMS s = new NateSMS("ticket", "me");
			assertEquals(0, s.getFreeCnt());
			assertFalse(s.sendSMS("hi", "01011112222", "01033334444"));
		} finally {
			proxy(sms);
		}
	}
}
