/*
 * Subscribes this client's own address to topics on remote notification producers. subscribeOn
 * builds a Subscribe with WSNHelper and sends it through a proxy aimed at the producer, and the
 * reference address returned is the subscription id that unsubscribeOn later sends back.
 */
package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.notifier.NotificationProducer;
import fr.belmerix.gind.notifier.NotificationProducerService;
import fr.belmerix.gind.notifier.NotifierClient;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import jakarta.xml.ws.BindingProvider;

import javax.xml.namespace.QName;

// a consumer of WS-Notification events, published at its address
public abstract class AbstractNotifierClient implements NotifierClient {

	private final String address;

	public AbstractNotifierClient(String address) {
		this.address = address;
	}

	// returns the id of the subscription made on the producer
	public String subscribeOn(String producerAddress, QName topic, GJaxbAndmessageContaining filter, Object policy) {
		// With NotificationManagerImpl as producer, this address holds the random UUID it stored
		// the subscription under.
		return producer(producerAddress).subscribe(WSNHelper.getInstance().createSubscription(address, topic, filter, policy))
				.getSubscriptionReference().getAddress().getValue();
	}

	public void unsubscribeOn(String producerAddress, String subscriptionId) {
		producer(producerAddress).unsubscribe(WSNHelper.getInstance().createUnSubscription(subscriptionId));
	}

	/**
	 * A new proxy is built on each call, and its endpoint address is overridden so requests go to
	 * the given producer.
	 */
	private static NotificationProducer producer(String address) {
		NotificationProducer producer = new NotificationProducerService().getNotificationProducerEndpoint();
		((BindingProvider) producer).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return producer;
	}
}
