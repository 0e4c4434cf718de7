/*
 * Holds one received text message: sender id, type, font name and body. It is parsed from a
 * space-separated line or built directly, and the error form only clears the success flag.
 */
package zalnetra.natelib.msg;

public class MimeMessage {

	private String nateId = null;
	private String type = "MSG";
	private String fontName = "굴림";
	private String extraOne = null;
	private String extraTwo = null;
	private String message = "";
	private boolean success = true;

	public MimeMessage(String line) {
		String buff[] = line.split(" ");
		// Fields 2, 3 and 4 are sender, type and body; anything after field 4 is ignored.
		nateId = buff[2];
		type = buff[3];
		// the fifth field may carry font details separated by "%09"
		String buff2[] = buff[4].split("%09", 4);
		// When all four %09 parts are present, the first three set the font name and the two
		// extras, and the rest becomes the body, even if it holds more %09.
		if (buff2.length > 3) {
			fontName = buff2[0];
			extraOne = buff2[1];
			extraTwo = buff2[2];
			message = buff2[3];
		} else {
			message = buff[4];
		}

	}

	public MimeMessage(String sender, String message) {
		nateId = sender;
		this.message = message;
	}

	public MimeMessage(String sender, boolean error) {
		nateId = sender;
		this.success = false;
	}

	public String getFontName() {
		return fontName;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return this.message;
	}

	public String getNateID() {
		return nateId;
	}

	public String getType() {
		return this.type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}
}
