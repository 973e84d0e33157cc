/*
 * Mutable holder pairing a task response with a subscription id; both start null and change only
 * through their setters.
 */
package fr.belmerix.gind.humantask.service;

import fr.belmerix.gind.humantask.GJaxbTask;

public class Locker {

	private GJaxbTask taskResponse = null;

	private String subscriptionId = null;

	public GJaxbTask getTaskResponse() {
		return taskResponse;
	}

	public void setTaskResponse(GJaxbTask taskResponse) {
		this.taskResponse = taskResponse;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
}
