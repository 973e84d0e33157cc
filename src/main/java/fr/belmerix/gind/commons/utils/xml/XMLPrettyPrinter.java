/*
 * Serializes a DOM node to a string with a JAXP Transformer and leaves out the XML declaration.
 * The indent argument, "yes" or "no", turns indentation on or off.
 */
package fr.belmerix.gind.commons.utils.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLPrettyPrinter {

	public static String print(Node node) {
		return print(node, "yes");
	}

	/**
	 * This is package-private, so only classes of this package choose the indent value.
	 */
	static String print(Node node, String indent) {
		// A null node gives null rather than an exception.
		if (node == null) {
			return null;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent);
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Transformer failures are rethrown unchecked, so callers declare no exception.
			throw new UncheckedException(e);
		}
	}
}
