/*
 * Serializes a DOM node to a string without indentation, through XMLPrettyPrinter.
 */
package fr.belmerix.gind.commons.utils.xml;

import org.w3c.dom.Node;

public class XMLCompactPrinter {

	public static String print(Node node) {
		return XMLPrettyPrinter.print(node, "no");
	}
}
