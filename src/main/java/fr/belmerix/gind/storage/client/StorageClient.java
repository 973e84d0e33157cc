/*
 * Creates a Storage service proxy whose endpoint address is replaced by the given one.
 */
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.StorageService;

import jakarta.xml.ws.BindingProvider;

public class StorageClient {

	public static Storage createClient(String address) {
		Storage client = new StorageService().getStorageEndpoint();
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}
}
