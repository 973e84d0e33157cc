/*
 * Checks a NotificationManagerImpl given only a topic set read from /wsdl/humanNS.xml. A
 * subscription's message filter must let only the matching event on its topic through, and a topic
 * outside the set must be refused.
 */
package fr.belmerix.gind.event.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.event.RecordingConsumer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.humantask.GJaxbAddHumanTaskEvent;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceException;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class NotificationManagerImplTest {

	private static final QName ADD = new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "addHumanTaskTopic");

	/**
	 * Only the topic set and an empty map are given and the other arguments are null; the tests
	 * call nothing but subscribe and getNotifier.
	 */
	private final NotificationManagerImpl producer = new NotificationManagerImpl(null, null, null, new HashMap<>(),
			XMLJAXBContext.getInstance().unmarshallDocument(getClass().getResource("/wsdl/humanNS.xml"), GJaxbTopicSetType.class), null);

	/**
	 * Declares throws Exception so the field initialiser may throw checked exceptions, which Java
	 * allows only when every constructor declares them.
	 */
	NotificationManagerImplTest() throws Exception {
	}

	/**
	 * The node id is what RecordingConsumer reports after the event name, e.g.
	 * "addHumanTaskEvent:passes".
	 */
	private static GJaxbAddHumanTaskEvent event(String nodeId, String... assignedToIds) {
		GJaxbAddHumanTaskEvent event = new GJaxbAddHumanTaskEvent();
		event.setTask(new GJaxbTask());
		event.getTask().setNode(new GJaxbNode());
		event.getTask().getNode().setId(nodeId);
		event.getTask().getAssignedToIds().addAll(List.of(assignedToIds));
		return event;
	}

	@Test
	void aMessagePassesWhenItsJsonHoldsEveryStringOfTheFilterBesideSpacesAndQuotes() throws Exception {
		RecordingConsumer consumer = new RecordingConsumer();
		String address;
		try (ServerSocket socket = new ServerSocket(0)) {
			address = "http://localhost:" + socket.getLocalPort() + "/consumer";
		}
		Endpoint endpoint = Endpoint.publish(address, consumer);
		GJaxbAndmessageContaining filter = new GJaxbAndmessageContaining();
		// This string lets the event assigned to a and b pass and holds back the one assigned to a
		// alone, as the polls below check.
		filter.getMessage().add("\"assignedToIds\" : \"[a, b]\"");
		producer.subscribe(WSNHelper.getInstance().createSubscription(address, ADD, filter, null));

		producer.getNotifier().sendNotificationOnTopic(event("passes", "a", "b"), ADD, null, true);
		producer.getNotifier().sendNotificationOnTopic(event("fails", "a"), ADD, null, true);
		// Same content as the passing event but sent on removeHumanTaskTopic, which the
		// subscription does not cover, so it must not arrive.
		producer.getNotifier().sendNotificationOnTopic(event("other topic", "a", "b"), new QName(ADD.getNamespaceURI(), "removeHumanTaskTopic"), null, true);

		assertEquals("addHumanTaskEvent:passes", consumer.events.poll(5, TimeUnit.SECONDS));
		// Neither the filtered nor the other-topic event comes within half a second after the
		// first.
		assertNull(consumer.events.poll(500, TimeUnit.MILLISECONDS));
		endpoint.stop();
	}

	@Test
	void aTopicOutOfTheTopicSetIsRefused() {
		QName unknown = new QName(ADD.getNamespaceURI(), "unknownTopic");
		// The topic is checked when subscribing, before any notification, and the refusal surfaces
		// as WebServiceException.
		assertThrows(WebServiceException.class, () -> producer.subscribe(WSNHelper.getInstance().createSubscription("http://localhost/consumer", unknown, null, null)));
	}
}
