/*
 * Holds one Jackson mapper that reads JAXB annotations, leaves out null fields, wraps output in a
 * root name and expects that wrapper on input.
 */
package fr.belmerix.gind.marshaller.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;

// JSON of the JAXB classes, wrapped in the name of their root element: {"task": {...}}
public class JSONJAXBContext {

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JakartaXmlBindAnnotationModule())
			.setSerializationInclusion(JsonInclude.Include.NON_NULL).enable(SerializationFeature.WRAP_ROOT_VALUE)
			.enable(DeserializationFeature.UNWRAP_ROOT_VALUE);

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	public String marshallAnyElement(Object object) throws IOException {
		if (object instanceof JAXBElement<?> element) {
			// A JAXBElement's value is written under the element's local name, so an element named
			// task gives {"task":{...}}.
			return mapper.writer().withRootName(element.getName().getLocalPart()).writeValueAsString(element.getValue());
		}
		// Other objects are wrapped in the root name Jackson finds for their class.
		return mapper.writeValueAsString(object);
	}

	public <T> T unmarshall(String json, Class<T> type) throws IOException {
		// The JSON must carry the root wrapper, or reading fails.
		return mapper.readValue(json, type);
	}
}
