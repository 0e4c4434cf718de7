package zalnetra.natelib.entity;

/**
 * A buddy, the peer of a transfer.
 */
public class NateFriend {
	private String nateID = null;

	public NateFriend(String nateID) {
		this.nateID = nateID;
	}

	public String getNateID() {
		return this.nateID;
	}
}
