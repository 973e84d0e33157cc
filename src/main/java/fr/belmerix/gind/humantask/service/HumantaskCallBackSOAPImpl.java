/*
 * Callback SOAP endpoint for asynchronous task additions, bound to the humantaskCallBackSOAP port
 * over SOAP 1.1 and described by wsdl/humantask.wsdl.
 */
package fr.belmerix.gind.humantask.service;

import fr.belmerix.gind.humantask.FaultMessage;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncCallBack;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncCallBackResponse;
import fr.belmerix.gind.humantask.HumanTaskCallBack;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "humantaskCallBackSOAP", serviceName = "humantaskCallBackService", targetNamespace = "http://www.gind.belmerix.fr/humantask", wsdlLocation = "wsdl/humantask.wsdl", endpointInterface = "fr.belmerix.gind.humantask.HumanTaskCallBack")
@BindingType(value = jakarta.xml.ws.soap.SOAPBinding.SOAP11HTTP_BINDING)
public class HumantaskCallBackSOAPImpl implements HumanTaskCallBack {

	private static final Logger LOG = LoggerFactory.getLogger(HumantaskCallBackSOAPImpl.class.getName());

	/**
	 * The context map is accepted but never read, so construction has no side effects.
	 */
	public HumantaskCallBackSOAPImpl(Map<String, Object> context) {
	}

	@Override
	public GJaxbAddTaskASyncCallBackResponse addTaskASyncCallBack(GJaxbAddTaskASyncCallBack parameters) throws FaultMessage {
		LOG.trace("Executing operation addTaskASyncCallBack");
		GJaxbAddTaskASyncCallBackResponse _return = null;
		return _return;
	}

}
