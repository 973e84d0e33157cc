/*
 * Holds a protocol enum whose values print lower-case, e.g. HTTP as "http".
 */
package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

	public enum TRANSPORT_PROTOCOL {
		HTTP;

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}
}
