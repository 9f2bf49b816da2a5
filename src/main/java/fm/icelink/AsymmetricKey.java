package fm.icelink;

/**
 * A public key, with its private part where it is ours.
 */
abstract class AsymmetricKey {
	public abstract boolean hasPrivate();

	public abstract boolean hasPublic();
}
