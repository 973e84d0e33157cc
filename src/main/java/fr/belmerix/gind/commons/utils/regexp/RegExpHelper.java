package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	// keeps letters, digits and '_', so the name can stand in a regular expression or a collection name
	public static String toRegexFriendlyName(String name) {
		return name.replaceAll("\\W", "_");
	}
}
