package fr.belmerix.gind.commons.utils.ws;

import jakarta.xml.ws.Endpoint;

// publishes JAX-WS endpoints on the JDK's HTTP server, one server a port
public class StaticJettyServer {

	private static final StaticJettyServer INSTANCE = new StaticJettyServer();

	public static StaticJettyServer getInstance() {
		return INSTANCE;
	}

	public Endpoint publishJAXWSEndpoint(String address, Object implementor) {
		return Endpoint.publish(address, implementor);
	}

	public void unPublishJAXWSEndpoint(Endpoint endpoint) {
		endpoint.stop();
	}
}
