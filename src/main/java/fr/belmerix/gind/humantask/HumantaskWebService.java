/*
 * Sets up the human-task SOAP services on the base web-service runtime. onInit reads the storage
 * address, host and notification port from the context, then creates a notifier endpoint, a
 * notification producer for subscribers, the main task service and a callback service, and
 * registers each one by name. The main service is built after the other two because it receives
 * both the notifier and the producer. stop shuts the base services down before the notifier
 * endpoint, which onInit must already have created.
 */
package fr.belmerix.gind.humantask;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.humantask.service.HumantaskCallBackSOAPImpl;
import fr.belmerix.gind.humantask.service.HumantaskNotifier;
import fr.belmerix.gind.humantask.service.HumantaskSOAPImpl;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.xml.ws.Endpoint;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HumantaskWebService extends SPIWebServicePrimitives {

	private static final Logger LOG = LoggerFactory.getLogger(HumantaskWebService.class.getName());

	private String storageAddress = null;
	private HumantaskSOAPImpl ht = null;
	private HumantaskCallBackSOAPImpl htcallback = null;

	private Endpoint notifierClientServer = null;
	private NotificationManagerImpl producer = null;

	public HumantaskWebService() throws Exception {
		super();
	}

	public void onInit(Map<String, Object> context) {
		String clientAddress;
		try {
			storageAddress = (String) context.get("storage");
			// A missing "host" or "notification-port" key, or a port that is not numeric, throws
			// here; the catch below wraps it in an UncheckedException.
			clientAddress = SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, context.get("host").toString(), Integer.parseInt(context.get("notification-port").toString()), proxyPort, "/HumanTaskNotifier");
			HumantaskNotifier notifierClient = new HumantaskNotifier(clientAddress);

			if (strictStandAloneMode) {
				notifierClientServer = Endpoint.create(notifierClient);
			} else {
				clientAddress = "http://0.0.0.0:" + context.get("notification-port").toString() + "/HumanTaskNotifier";
				notifierClientServer = StaticJettyServer.getInstance().publishJAXWSEndpoint(clientAddress, notifierClient);
			}
			registerWSImplementation("HumanTaskNotifier", notifierClient);

			String serviceName = "HumanTask";

			this.producer = new NotificationManagerImpl(SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, getHost(), getPort(), proxyPort, serviceName + "Subscriber"), storageAddress, serviceName + "Subscriber_" + RegExpHelper.toRegexFriendlyName(getHost().replace(".", "_")), new HashMap<>(), XMLJAXBContext.getInstance().unmarshallDocument(Thread.currentThread().getContextClassLoader().getResource("wsdl/humanNS.xml"), GJaxbTopicSetType.class), null,
					new ResourcesManager[0]);

			registerWSImplementation(serviceName + "Subscriber", this.producer);
			ht = new HumantaskSOAPImpl(context, notifierClient, producer);
			htcallback = new HumantaskCallBackSOAPImpl(context);
			registerWSImplementation(serviceName, ht);
			registerWSImplementation(serviceName + "CallBack", htcallback);
		} catch (Exception e) {
			throw new UncheckedException(e);
		}
	}

	@Override
	public void start(boolean strictStandalone) throws Exception {
		super.start(strictStandalone);
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		StaticJettyServer.getInstance().unPublishJAXWSEndpoint(notifierClientServer);
		notifierClientServer.stop();
	}
}
