/*
 * Loads humantask.properties from the classpath, applies command-line key=value overrides, copies
 * the result to a context map and starts a HumantaskWebService with it. A shutdown hook stops the
 * service when the JVM exits.
 */
package fr.belmerix.gind.humantask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// starts the service with the settings of humantask.properties, each overridden by a key=value argument
public class HumantaskLauncher {

	private static final Logger LOG = LoggerFactory.getLogger(HumantaskLauncher.class.getName());

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		// If the resource is missing, in is null and load throws NullPointerException.
		try (InputStream in = HumantaskLauncher.class.getResourceAsStream("/humantask.properties")) {
			settings.load(in);
		}
		for (String arg : args) {
			// The split is at the first '=', so "a=b=c" sets a to "b=c"; an argument without '='
			// throws StringIndexOutOfBoundsException.
			settings.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		Map<String, Object> context = new HashMap<>();
		settings.forEach((key, value) -> context.put(key.toString(), value));
		HumantaskWebService service = start(context);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.stop();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}));
		LOG.info("HumanTask started on {}:{}", context.get("host"), context.get("port"));
	}

	public static HumantaskWebService start(Map<String, Object> context) throws Exception {
		HumantaskWebService service = new HumantaskWebService();
		// setContext runs before onInit and start, which need host and port.
		service.setContext(context);
		service.onInit(context);
		service.start(false);
		return service;
	}
}
