package zalnetra.natelib.entity;

/**
 * Font of an instance message.
 */
public class NateFont {
	private String name = "굴림";
	private String style = "";
	private String size = "9";
	private String color = "0";

	public NateFont() {

	}

	public NateFont(String name, String style, String size, String color) {
		this.name = name;
		this.style = style;
		this.size = size;
		this.color = color;
	}

	/**
	 * "key:value" pairs, the font headers of an IMSG.
	 */
	public String[] toArrayString() {
		return new String[] { "font-name:" + this.name, "font-style:" + this.style,
				"font-size:" + this.size, "font-color:" + this.color };
	}
}
