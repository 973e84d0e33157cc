/*
 * Acts as an in-memory WS-Notification producer. subscribe accepts only topics of the topic set
 * and stores the request under a random UUID, which is returned as the reference address, and
 * unsubscribe removes the entry by that id. sendNotificationOnTopic marshals the message once to
 * JSON for filtering and once to XML for the Notify body. It then sends the same Notify to each
 * subscriber of that exact topic whose filter passes. Subscriptions are lost when the object goes.
 */
package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.notifier.NotificationProducer;
import fr.belmerix.gind.notifier.NotifierClient;
import fr.belmerix.gind.notifier.NotifierClientService;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribeResponse;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// keeps the subscriptions to the topics of its TopicSet in memory and sends them the notifications that pass their filter
@WebService(serviceName = "NotificationProducerService", portName = "NotificationProducerEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotificationProducer")
public class NotificationManagerImpl implements NotificationProducer {

	private static final Logger LOG = LoggerFactory.getLogger(NotificationManagerImpl.class.getName());

	private final GJaxbTopicSetType topicSet;

	/**
	 * Keyed by subscription id; because the map is concurrent, subscribe and unsubscribe may run
	 * during a send, and a subscription added mid-send may or may not receive it.
	 */
	private final Map<String, GJaxbSubscribe> subscriptions = new ConcurrentHashMap<>();

	// only the topic set is used; the other arguments are accepted
	public NotificationManagerImpl(String address, String storageAddress, String name, Map<String, Object> properties, GJaxbTopicSetType topicSet, Object policy, ResourcesManager... resourcesManagers) {
		this.topicSet = topicSet;
	}

	@Override
	public GJaxbSubscribeResponse subscribe(GJaxbSubscribe subscribe) {
		// A Subscribe without a filter fails here with NullPointerException.
		QName topic = subscribe.getFilter().getTopicExpression();
		// Topic set entries are DOM elements, matched on namespace URI plus local name.
		if (topicSet.getAny().stream().noneMatch(t -> new QName(t.getNamespaceURI(), t.getLocalName()).equals(topic))) {
			throw new WebServiceException("Unknown topic: " + topic);
		}
		// Subscribing the same consumer twice gives two ids, and that consumer is notified once
		// per subscription.
		String id = UUID.randomUUID().toString();
		subscriptions.put(id, subscribe);
		GJaxbSubscribeResponse response = new GJaxbSubscribeResponse();
		response.setSubscriptionReference(WSNHelper.getInstance().createEndpointReference(id));
		return response;
	}

	@Override
	public GJaxbUnsubscribeResponse unsubscribe(GJaxbUnsubscribe unsubscribe) {
		// An unknown id is ignored, and the empty response is the same either way.
		subscriptions.remove(unsubscribe.getSubscriptionId());
		return new GJaxbUnsubscribeResponse();
	}

	/**
	 * Returns this same instance.
	 */
	public NotificationManagerImpl getNotifier() {
		return this;
	}

	// a subscriber gets the message when its filter's strings are all in the message's JSON (white space and '"' left out)
	// (sent at once; the last two arguments are accepted)
	public void sendNotificationOnTopic(Object message, QName topic, Object policy, boolean flag) throws Exception {
		// For example, {"task": {"name": "A b"}} becomes {task:{name:Ab}}, and a filter string
		// name: "A b" becomes name:Ab, which is contained, so it matches; stripping also makes "A
		// b" and "Ab" equal.
		String json = strip(JSONJAXBContext.getInstance().marshallAnyElement(message));
		GJaxbNotify notify = new GJaxbNotify();
		notify.getNotificationMessage().add(new GJaxbNotify.NotificationMessage());
		notify.getNotificationMessage().get(0).setMessage(new GJaxbNotify.NotificationMessage.Message());
		notify.getNotificationMessage().get(0).getMessage().setAny(XMLJAXBContext.getInstance().marshallAnyElement(message).getDocumentElement());
		for (GJaxbSubscribe subscription : subscriptions.values()) {
			GJaxbAndmessageContaining filter = subscription.getFilter().getAndmessageContaining();
			if (topic.equals(subscription.getFilter().getTopicExpression())
					&& (filter == null || filter.getMessage().stream().allMatch(m -> json.contains(strip(m))))) {
				String address = subscription.getConsumerReference().getAddress().getValue();
				try {
					NotifierClient consumer = new NotifierClientService().getNotifierClientEndpoint();
					((BindingProvider) consumer).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
					consumer.notify(notify);
				} catch (WebServiceException e) {
					LOG.warn("Impossible to notify {}: {}", address, e.getMessage());
				}
			}
		}
	}

	private static String strip(String text) {
		return text.replaceAll("[\\s\"]", "");
	}
}
