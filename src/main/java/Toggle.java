/**
 * Holds one boolean flag that toggle flips.
 */
public final class Toggle {
	public boolean enabled;

	public final void toggle() {
		if (enabled) {
			enabled = false;
		} else {
			enabled = true;
		}
	}
}
