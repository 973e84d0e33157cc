/*
 * Receives WS-Notification messages, keeps only update-document events, and parses the JSON text
 * they carry into a task. When that task is rejected, done, in error, cancelled or ignored, the
 * Locker registered under its deployed task id through addLockers is removed, given the task and
 * notified under its monitor. A locker must be registered before the final notification arrives.
 */
package fr.belmerix.gind.humantask.service;

import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbPutDocumentEvent;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@WebService(
		serviceName = "NotifierClientService",
		portName = "NotifierClientEndpoint",
		targetNamespace = "http://www.gind.belmerix.fr/notifier",
		wsdlLocation = "wsdl/notifier.wsdl",
		endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class HumantaskNotifier extends AbstractNotifierClient {

	private static Logger LOG = LoggerFactory.getLogger(HumantaskNotifier.class.getName());

	/**
	 * Static, so every notifier instance shares one registry keyed by deployed task id.
	 */
	private static Map<String, Locker> lockers = Collections.synchronizedMap(new HashMap<>());

	public HumantaskNotifier(String address) throws Exception {
		super(address);
	}

	public void addLockers(String task, Locker locker) {
		// Registering the same id again replaces the earlier locker.
		lockers.put(task, locker);
	}

	@Override
	public void notify(GJaxbNotify notify) {
		Document msg = null;
		try {
			msg = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			LOG.trace("message received: {}", XMLPrettyPrinter.print(msg));
			// Messages with any other root element or namespace are ignored without logging an
			// error.
			if (msg.getDocumentElement().getLocalName().equals("updateDocumentEvent") && msg.getDocumentElement().getNamespaceURI().equals("http://www.gind.belmerix.fr/EventType")) {
				GJaxbPutDocumentEvent payload = XMLJAXBContext.getInstance().unmarshallDocument(msg, GJaxbPutDocumentEvent.class);
				Object doc = payload.getDocument().getAny();
				if (doc instanceof Element elmt) {
					LOG.trace("receive notification: {}", elmt.getTextContent());
					// The event's document element carries the task as JSON text, not as XML
					// children.
					GJaxbTask task = JSONJAXBContext.getInstance().unmarshall(elmt.getTextContent(), GJaxbTask.class);
					handleMessage(task);
				} else {
					throw new Exception("Document unrecognized !!!: " + doc);
				}
			}
		} catch (Exception e1) {
			// Every failure ends here, including the unrecognized document case, and the sender
			// gets no error back.
			LOG.error("Impossible to handle: {}", XMLCompactPrinter.print(msg), e1);
		}
	}

	private void handleMessage(GJaxbTask task) {
		LOG.trace("handle task {}", GenericModelHelper.getName(task.getNode()));
		// we check if the task is 'over'
		GJaxbProperty acceptance = GenericModelHelper.findProperty("Acceptance", task.getNode().getProperty(), true);
		GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", task.getNode().getProperty(), true);
		GJaxbProperty cancelled = GenericModelHelper.findProperty("Cancelled", task.getNode().getProperty(), true);
		GJaxbProperty ignored = GenericModelHelper.findProperty("Ignored", task.getNode().getProperty(), true);
		// One condition is enough: Achieved "DONE" ends the task whatever Acceptance holds.
		if (
		("REJECT".equals(acceptance.getValue())) ||
				("DONE".equals(achieved.getValue())) ||
				("ERROR".equals(achieved.getValue())) ||
				("true".equals(cancelled.getValue())) ||
				("true".equals(ignored.getValue()))
		) {
			// Removing first means only the first final notification for an id reaches the locker,
			// and later ones log the warning below.
			Locker locker = lockers.remove(task.getDeployedTaskId());
			if (locker != null) {
				// notify needs the locker's monitor, and setting the response in the same block
				// makes it visible to the woken thread.
				synchronized (locker) {
					locker.setTaskResponse(task);
					locker.notify();
				}
			} else {
				LOG.warn("Locker not found for task {}", task.getDeployedTaskId());
			}
		}
	}
}
