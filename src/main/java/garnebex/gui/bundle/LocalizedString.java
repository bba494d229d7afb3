/*
 * Pairs a bundle with a key and looks the text up on every toString call, so the displayed label
 * always follows the bundle's current value.
 */
package garnebex.gui.bundle;

import java.util.ResourceBundle;

public final class LocalizedString {
	private ResourceBundle bundle;
	private String key;
	
	public LocalizedString(final ResourceBundle bundle, final String key) {
		this.bundle = bundle;
		this.key = key;
	}
	
	public final String getKey() {
		return key;
	}
	
	@Override
	public final String toString() {
		return bundle.getString(key);
	}
}
