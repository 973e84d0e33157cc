/*
 * Marshals JAXB objects to and from DOM. A JAXBContext is created for each class on first use and
 * cached in a concurrent map, so later calls for that class reuse it.
 */
package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.JAXBIntrospector;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	private JAXBContext context(Class<?> type) {
		// computeIfAbsent's function cannot throw checked exceptions, so failures are wrapped
		// unchecked and nothing is cached for that class.
		return contexts.computeIfAbsent(type, t -> {
			try {
				return JAXBContext.newInstance(t);
			} catch (JAXBException e) {
				throw new UncheckedException(e);
			}
		});
	}

	public <T> T unmarshallDocument(URL url, Class<T> type) throws Exception {
		try (InputStream in = url.openStream()) {
			// The stream is closed once parsing ends, before unmarshalling.
			return unmarshallDocument(DOMUtil.getInstance().parse(in), type);
		}
	}

	public <T> T unmarshallDocument(Document document, Class<T> type) throws JAXBException {
		// Unmarshalling with a declared type accepts a root element of any name.
		return context(type).createUnmarshaller().unmarshal(document, type).getValue();
	}

	// an object of a root element, or a JAXBElement
	public Document marshallAnyElement(Object object) throws JAXBException {
		DOMResult result = new DOMResult();
		// JAXBIntrospector.getValue unwraps a JAXBElement, so the context is built for the value's
		// class.
		context(JAXBIntrospector.getValue(object).getClass()).createMarshaller().marshal(object, result);
		return (Document) result.getNode();
	}
}
