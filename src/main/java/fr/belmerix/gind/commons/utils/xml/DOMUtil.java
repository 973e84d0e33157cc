/*
 * Shares one namespace-aware DocumentBuilderFactory. Each call to parse and newDocument builds its
 * own DocumentBuilder from it, so no builder is shared between calls.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		// Keeps namespace URIs on parsed elements.
		factory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	public Document parse(InputStream in) throws Exception {
		return factory.newDocumentBuilder().parse(in);
	}

	public Document newDocument() throws Exception {
		return factory.newDocumentBuilder().newDocument();
	}
}
