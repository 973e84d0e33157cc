/*
 * Publishes the web service implementations that subclasses register as JAX-WS endpoints, each at
 * host:port/name. setContext takes host and port from a context map, registerWSImplementation
 * collects implementations in insertion order, start publishes each one through the shared
 * StaticJettyServer and keeps its endpoint, and stop unpublishes them all and empties the list.
 * setContext has to run before start, or the addresses are built from a null host and port 0.
 */
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// a web service host: the implementations registered are published at host:port/name
public abstract class SPIWebServicePrimitives {

	/**
	 * When left null, addresses use the real port.
	 */
	protected Integer proxyPort = null;

	protected boolean strictStandAloneMode = false;

	private String host;

	private int port;

	private final Map<String, Object> implementations = new LinkedHashMap<>();

	private final List<Endpoint> endpoints = new ArrayList<>();

	// proxyPort, when set, stands for port
	public static String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, Integer proxyPort, String path) {
		// Only one leading slash is dropped from path, so "/tasks" and "tasks" give the same
		// address; with port 8080 and proxyPort 9090, 9090 goes into the address.
		return protocol + "://" + host + ":" + (proxyPort != null ? proxyPort : port) + "/" + path.replaceFirst("^/", "");
	}

	// handed in by the start before onInit
	public void setContext(Map<String, Object> context) {
		// The map must hold "host" and "port": a missing key throws NullPointerException, and a
		// non-numeric port throws NumberFormatException.
		host = context.get("host").toString();
		port = Integer.parseInt(context.get("port").toString());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	protected void registerWSImplementation(String name, Object implementation) {
		implementations.put(name, implementation);
	}

	public void start(boolean strictStandalone) throws Exception {
		for (Map.Entry<String, Object> implementation : implementations.entrySet()) {
			String address = createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, proxyPort, implementation.getKey());
			endpoints.add(StaticJettyServer.getInstance().publishJAXWSEndpoint(address, implementation.getValue()));
		}
	}

	public void stop() throws Exception {
		for (Endpoint endpoint : endpoints) {
			StaticJettyServer.getInstance().unPublishJAXWSEndpoint(endpoint);
		}
		endpoints.clear();
	}
}
