/*
 * Holds only the user ID given at construction; getID returns it unchanged.
 */
package zalnetra.natelib.entity;

/**
 * The signed-in user.
 */
public class NateOwner {
	private String id = null;

	public NateOwner(String id) {
		this.id = id;
	}

	public String getID() {
		return this.id;
	}
}
