/*
 * Loads a locale's resource bundle and, when it comes from a properties file, wraps it so that
 * each looked-up string is decoded again as UTF-8 where the runtime read the file as ISO-8859-1.
 * The wrapper keeps the loaded bundle as a delegate, passes key enumeration to it, and converts
 * each value on lookup.
 */
package garnebex.gui.bundle;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public abstract class Bundles {
	
	/**
	 * Applies a Charset to read the produced ResourceBundle, more specifically UTF-8.
	 * @param baseName String with the name of the properties file.<br>
	 * baseName + "_" + getLanguage() + "_" + getCountry() + "_" + getVariant()<br>
	 * baseName + "_" + getLanguage() + "_" + getCountry()<br>
	 * baseName + "_" + getLanguage()<br>
	 * baseName
	 * @param locale Specific Locale for searching ResourceBundle.
	 * @return New ResourceBundle with UTF-8 charset.
	 */
	public static ResourceBundle getUtf8Bundle(String baseName, Locale locale) {
		ResourceBundle bundle;

		// Bundles of any other kind, such as class-based ones, are returned unchanged, because
		// only property values need the byte re-decoding.
		if (!((bundle = ResourceBundle.getBundle(baseName, locale)) instanceof PropertyResourceBundle))
			return bundle;

		return new Utf8Bundle((PropertyResourceBundle) bundle);
	}
	
	//CLASS INTERNAL
	
	static final class Utf8Bundle extends ResourceBundle {
		private final PropertyResourceBundle delegate;
		
		private Utf8Bundle(final PropertyResourceBundle delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public final Enumeration getKeys() {
			return delegate.getKeys();
		}
		
		@Override
		protected final Object handleGetObject(String key) {
			final String value;
			
			if ((value = delegate.getString(key)) == null)
				return null;
			
			// Properties files are read as UTF-8 already, unless the runtime is set to read them as
			// ISO-8859-1; only then does a value need decoding again.
			if (!"ISO-8859-1".equalsIgnoreCase(System.getProperty("java.util.PropertyResourceBundle.encoding")))
				return value;

			try {
				// Turns each char back into the single byte it was read from, then decodes those
				// bytes as UTF-8, so a two-byte character read as two chars becomes one char.
				return new String(value.getBytes("ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Encoding not supported", e);
			}
		}
	}//end Utf8Bundle Class
}
