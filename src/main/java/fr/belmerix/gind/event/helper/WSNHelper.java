/*
 * Builds the WS-Notification messages exchanged between consumers and producer: a Subscribe
 * carrying consumer address, topic and filter, an Unsubscribe carrying the subscription id, and
 * endpoint references wrapping an address. It also copies the first message of a Notify into a
 * document of its own.
 */
package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbEndpointReferenceType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class WSNHelper {

	private static final WSNHelper INSTANCE = new WSNHelper();

	public static WSNHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the first notification message is read, and an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public Document getFirstMessageInNotification(GJaxbNotify notify) throws Exception {
		Document message = DOMUtil.getInstance().newDocument();
		// importNode deep-copies the element into the new document, since a node cannot be
		// appended to a document that does not own it.
		message.appendChild(message.importNode(notify.getNotificationMessage().get(0).getMessage().getAny(), true));
		return message;
	}

	// the last argument is accepted and left unused
	public GJaxbSubscribe createSubscription(String consumerAddress, QName topic, GJaxbAndmessageContaining filter, Object policy) {
		GJaxbSubscribe subscribe = new GJaxbSubscribe();
		subscribe.setConsumerReference(createEndpointReference(consumerAddress));
		subscribe.setFilter(new GJaxbSubscribe.Filter());
		subscribe.getFilter().setTopicExpression(topic);
		subscribe.getFilter().setAndmessageContaining(filter);
		return subscribe;
	}

	public GJaxbUnsubscribe createUnSubscription(String subscriptionId) {
		GJaxbUnsubscribe unsubscribe = new GJaxbUnsubscribe();
		unsubscribe.setSubscriptionId(subscriptionId);
		return unsubscribe;
	}

	public GJaxbEndpointReferenceType createEndpointReference(String address) {
		GJaxbEndpointReferenceType reference = new GJaxbEndpointReferenceType();
		// NotificationManagerImpl also uses this reference to return a subscription id in place of
		// an address.
		reference.setAddress(new GJaxbEndpointReferenceType.Address());
		reference.getAddress().setValue(address);
		return reference;
	}
}
