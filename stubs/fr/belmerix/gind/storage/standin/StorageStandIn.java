/*
 * Stand-in for the maker's storage server (MongoDB behind SOAP), which can't be had here.
 * It keeps the documents of each collection in memory as org.bson.Documents and publishes
 * Storage at the address given, and a NotificationManagerImpl sending updateDocumentEvent
 * on updateDocumentTopic at that address + "Subscriber".
 */
package fr.belmerix.gind.storage.standin;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.eventtype.GJaxbPutDocumentEvent;
import fr.belmerix.gind.eventtype.ObjectFactory;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.storage.GJaxbGet;
import fr.belmerix.gind.storage.GJaxbGetResponse;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.GJaxbUpdateResponse;
import fr.belmerix.gind.storage.Storage;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.w3c.dom.Element;

@WebService(serviceName = "StorageService", portName = "StorageEndpoint", targetNamespace = "http://www.gind.belmerix.fr/storage", wsdlLocation = "wsdl/storage.wsdl", endpointInterface = "fr.belmerix.gind.storage.Storage")
public class StorageStandIn implements Storage {

	private static final String TOPIC_SET = "<t:TopicSet xmlns:t=\"http://docs.oasis-open.org/wsn/t-1\" xmlns:e=\"http://www.gind.belmerix.fr/EventType\"><e:updateDocumentTopic/></t:TopicSet>";

	private final Map<String, Map<String, Document>> collections = new ConcurrentHashMap<>();

	private final NotificationManagerImpl producer;

	public StorageStandIn(NotificationManagerImpl producer) {
		this.producer = producer;
	}

	public static void main(String[] args) throws Exception {
		start(args[0]);
	}

	public static List<Endpoint> start(String address) throws Exception {
		GJaxbTopicSetType topics = XMLJAXBContext.getInstance().unmarshallDocument(DOMUtil.getInstance().parse(new ByteArrayInputStream(TOPIC_SET.getBytes())), GJaxbTopicSetType.class);
		NotificationManagerImpl producer = new NotificationManagerImpl(address + "Subscriber", address, "StorageSubscriber", new HashMap<>(), topics, null);
		return List.of(Endpoint.publish(address, new StorageStandIn(producer)), Endpoint.publish(address + "Subscriber", producer));
	}

	private Map<String, Document> collection(String name) {
		return collections.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
	}

	// the document's JSON in an element, as the storage's clients send it
	private static Element element(Document document) {
		if (document == null) {
			return null;
		}
		try {
			org.w3c.dom.Document xml = DOMUtil.getInstance().newDocument();
			xml.appendChild(xml.createElementNS("http://www.gind.belmerix.fr/json", "gind:json")).setTextContent(document.toJson());
			return xml.getDocumentElement();
		} catch (Exception e) {
			throw new WebServiceException(e);
		}
	}

	@Override
	public GJaxbPutResponse put(GJaxbPut put) {
		Document document = Document.parse(put.getAny().getTextContent());
		document.put("_id", new ObjectId().toHexString());
		collection(put.getCollection()).put(document.getString("_id"), document);
		GJaxbPutResponse response = new GJaxbPutResponse();
		response.setId(document.getString("_id"));
		return response;
	}

	@Override
	public GJaxbGetResponse get(GJaxbGet get) {
		GJaxbGetResponse response = new GJaxbGetResponse();
		response.setAny(element(collection(get.getCollection()).get(get.getId())));
		return response;
	}

	@Override
	public GJaxbUpdateResponse update(GJaxbUpdate update) {
		Document document = Document.parse(update.getAny().getTextContent());
		document.put("_id", update.getId());
		collection(update.getCollection()).put(update.getId(), document);
		GJaxbPutDocumentEvent event = new GJaxbPutDocumentEvent();
		event.setId(update.getId());
		event.setDocument(new GJaxbPutDocumentEvent.Document());
		event.getDocument().setAny(update.getAny());
		try {
			producer.getNotifier().sendNotificationOnTopic(new ObjectFactory().createUpdateDocumentEvent(event), new QName("http://www.gind.belmerix.fr/EventType", "updateDocumentTopic"), null, true);
		} catch (Exception e) {
			throw new WebServiceException(e);
		}
		GJaxbUpdateResponse response = new GJaxbUpdateResponse();
		response.setId(update.getId());
		return response;
	}

	@Override
	public GJaxbRemoveResponse remove(GJaxbRemove remove) {
		GJaxbRemoveResponse response = new GJaxbRemoveResponse();
		response.setAny(element(collection(remove.getCollection()).remove(remove.getId())));
		return response;
	}

	// Mongo-style equality on dotted paths; a list matches when one of its items does
	@Override
	public GJaxbQueryResponse query(GJaxbQuery query) {
		Document filter = query.getQuery() == null ? new Document() : Document.parse(query.getQuery());
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		for (Document document : collection(query.getCollection()).values()) {
			if (filter.entrySet().stream().allMatch(e -> matches(document, e.getKey().split("\\."), 0, e.getValue()))) {
				response.getAny().add(element(document));
			}
		}
		return response;
	}

	private static boolean matches(Object value, String[] path, int index, Object expected) {
		// A list is only searched item by item, so a filter value that is itself a list never
		// matches the whole list here, whereas MongoDB also matches a list equal to it; numbers
		// are compared with Objects.equals, so 1 and 1L differ, unlike MongoDB.
		if (value instanceof List<?> items) {
			return items.stream().anyMatch(item -> matches(item, path, index, expected));
		}
		if (index == path.length) {
			return Objects.equals(value, expected);
		}
		return value instanceof Document document && matches(document.get(path[index]), path, index + 1, expected);
	}
}
