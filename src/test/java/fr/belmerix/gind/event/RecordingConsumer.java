/*
 * Test consumer: each notify call adds exactly one string to a queue that tests poll with a
 * timeout.
 */
package fr.belmerix.gind.event;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.notifier.NotifierClient;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.w3c.dom.Document;

// a consumer for the tests: records each event as "<root element>:<first id in it>"
@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class RecordingConsumer implements NotifierClient {

	/**
	 * A blocking queue, since notify runs on the endpoint's server threads while the test thread
	 * polls.
	 */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			// Only the first message of the notification is read; any others are ignored.
			Document message = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			// With no "id" element, item(0) is null and the call throws, which the catch records.
			events.add(message.getDocumentElement().getLocalName() + ":" + message.getElementsByTagName("id").item(0).getTextContent());
		} catch (Exception e) {
			// A failure still adds an entry, so a waiting test sees a mismatch instead of a
			// timeout.
			events.add(e.toString());
		}
	}
}
