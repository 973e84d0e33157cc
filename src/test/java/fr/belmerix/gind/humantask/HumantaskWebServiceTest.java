package fr.belmerix.gind.humantask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.event.RecordingConsumer;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.storage.standin.StorageStandIn;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Endpoint;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// the operations of the service, started as HumantaskLauncher starts it, against the storage stand-in
@Timeout(60)
class HumantaskWebServiceTest {

	private static List<Endpoint> storage;

	private static HumantaskWebService service;

	/**
	 * Shared client proxy; in endTask it is called from the executor thread and the test thread at
	 * once.
	 */
	private static Humantask humantask;

	private static String serviceAddress;

	@BeforeAll
	static void start() throws Exception {
		// The storage gets its own free port, and its address goes to the launcher under the
		// "storage" key.
		String storageAddress = "http://localhost:" + freePort() + "/storage";
		storage = StorageStandIn.start(storageAddress);
		int port = freePort();
		// Host and port make up the service address used below; "notification-port" takes a third
		// free port.
		service = HumantaskLauncher.start(Map.<String, Object>of("host", "localhost", "port", port, "notification-port", freePort(), "storage", storageAddress));
		serviceAddress = "http://localhost:" + port + "/";
		humantask = new HumantaskService().getHumantaskSOAP();
		((BindingProvider) humantask).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceAddress + "HumanTask");
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
		storage.forEach(Endpoint::stop);
	}

	/**
	 * Binds port 0 so the system picks a free port, reads it, then closes the socket so the caller
	 * can bind that port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Null arguments stay null, and a null assignee is added as a null list entry. The new node
	 * has no properties, so findProperty with true is relied on to give back the "name" property
	 * that is then set.
	 */
	private static GJaxbTask task(String nodeId, String name, String assignedToId, String processInstanceId) {
		GJaxbTask task = new GJaxbTask();
		task.setNode(new GJaxbNode());
		task.getNode().setId(nodeId);
		GenericModelHelper.findProperty("name", task.getNode().getProperty(), true).setValue(name);
		task.getAssignedToIds().add(assignedToId);
		task.setProcessInstanceId(processInstanceId);
		return task;
	}

	private static String add(GJaxbTask task) throws FaultMessage {
		GJaxbAddTaskASync request = new GJaxbAddTaskASync();
		request.setTask(task);
		return humantask.addTaskASync(request).getDeployedTaskId();
	}

	private static GJaxbTask get(String id) throws FaultMessage {
		GJaxbGetTask request = new GJaxbGetTask();
		request.setDeployedTaskId(id);
		return humantask.getTask(request).getTask();
	}

	private static Set<String> todoList(String assignedToId) throws FaultMessage {
		GJaxbGetTodoList request = new GJaxbGetTodoList();
		request.setAssignedToId(assignedToId);
		// Keeping only deployed ids lets results compare as sets in any order; both null and the
		// string "null" list every task.
		return humantask.getTodoList(request).getTodoList().getTask().stream().map(GJaxbTask::getDeployedTaskId).collect(Collectors.toSet());
	}

	private static GJaxbFindTaskResponse find(String nodeId) throws FaultMessage {
		GJaxbFindTask request = new GJaxbFindTask();
		// The probe task carries only a node id, which findTask looks up by.
		request.setTask(task(nodeId, null, null, null));
		return humantask.findTask(request);
	}

	private static String update(GJaxbTask task, String id) throws FaultMessage {
		GJaxbUpdateTask request = new GJaxbUpdateTask();
		request.setTask(task);
		request.setDeployedTaskId(id);
		return humantask.updateTask(request).getDeployedTaskId();
	}

	private static GJaxbTask remove(String id) throws FaultMessage {
		GJaxbRemoveTask request = new GJaxbRemoveTask();
		request.setId(id);
		return humantask.removeTask(request).getTask();
	}

	@Test
	void addTaskASyncThenGetTask() throws Exception {
		// Threads alive before the add, so the check below only looks at threads started since.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		GJaxbTask task = get(add(task("get", "Review", "u-get", "p-get")));
		assertEquals("get", task.getNode().getId());
		assertEquals("Review", GenericModelHelper.getName(task.getNode()));
		assertEquals(List.of("u-get"), task.getAssignedToIds());
		assertEquals("p-get", task.getProcessInstanceId());
		// the thread that sent the add event ends instead of waiting for more work
		while (Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> !before.contains(thread.getKey()) && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(LinkedBlockingQueue.class.getName())))) {
			// The loop has no bound of its own: while any new thread keeps a LinkedBlockingQueue
			// frame on its stack, it keeps sleeping until the class-level @Timeout(60) fails the
			// test.
			Thread.sleep(100);
		}
	}

	@Test
	void getTodoListOfAllOrOfAResource() throws Exception {
		String first = add(task("todo1", "First", "u-todo1", null));
		String second = add(task("todo2", "Second", "u-todo2", null));
		assertEquals(Set.of(first), todoList("u-todo1"));
		// Tasks from other tests share the storage, so the full list is only checked to contain
		// these two.
		assertTrue(todoList(null).containsAll(Set.of(first, second)));
		assertTrue(todoList("null").containsAll(Set.of(first, second)));
	}

	@Test
	void findTaskByNodeIdAndTasksByProcessInstanceId() throws Exception {
		String first = add(task("find1", "First", "u-find", "p-find"));
		String second = add(task("find2", "Second", "u-find", "p-find"));
		assertEquals(second, find("find2").getId());
		assertEquals("Second", GenericModelHelper.getName(find("find2").getTask().getNode()));
		// An unknown node id and a probe without a node id both answer with no id set rather than
		// a fault.
		assertFalse(find("find-unknown").isSetId());
		assertFalse(find(null).isSetId());
		GJaxbFindTasksByProcessInstanceId request = new GJaxbFindTasksByProcessInstanceId();
		request.setProcessInstanceId("p-find");
		assertEquals(Set.of(first, second), humantask.findTasksByProcessInstanceId(request).getTask().stream().map(GJaxbTask::getDeployedTaskId).collect(Collectors.toSet()));
	}

	@Test
	void updateTaskByIdByNodeIdOrAsANewTask() throws Exception {
		String id = add(task("update", "Draft", "u-update", null));
		assertEquals(id, update(task("update", "By id", "u-update", null), id));
		assertEquals("By id", GenericModelHelper.getName(get(id).getNode()));
		// With no id given, the task is matched by its node id "update", so the same task changes
		// again.
		assertEquals(id, update(task("update", "By node id", "u-update", null), null));
		assertEquals("By node id", GenericModelHelper.getName(get(id).getNode()));
		// No id and an unknown node id make the update add a task under a new id.
		String added = update(task("update-new", "New", "u-update", null), null);
		assertNotEquals(id, added);
		assertEquals("New", GenericModelHelper.getName(get(added).getNode()));
		// With neither an id nor a node id, the update adds one more task. The count holds because
		// JUnit runs the tests of a class one after another by default.
		int tasks = todoList(null).size();
		update(task(null, "No node id", "u-update", null), null);
		assertEquals(tasks + 1, todoList(null).size());
	}

	@Test
	void removeTaskAnswersTheTaskRemoved() throws Exception {
		String id = add(task("remove", "Gone", "u-remove", null));
		assertEquals("Gone", GenericModelHelper.getName(remove(id).getNode()));
		assertNull(get(id));
		assertNull(remove("unknown"));
	}

	// a person updates the task until addTaskSync, once subscribed to the storage's events, sees it ended
	private static Future<GJaxbAddTaskSyncResponse> endTask(String nodeId, String property, String value) throws Exception {
		GJaxbAddTaskSync request = new GJaxbAddTaskSync();
		request.setTask(task(nodeId, "Sync", "u-sync", null));
		// addTaskSync answers only once the task has ended, so it runs on its own thread while
		// this thread ends the task.
		Future<GJaxbAddTaskSyncResponse> response = Executors.newSingleThreadExecutor().submit(() -> humantask.addTaskSync(request));
		while (!response.isDone()) {
			// The deployed id is not known yet, so the task is looked up by node id; until it is
			// stored, no id is set and the round only waits.
			GJaxbFindTaskResponse found = find(nodeId);
			if (found.isSetId()) {
				found.getTask().setDeployedTaskId(found.getId());
				// Sets the chosen property, e.g. Achieved to DONE, and adds it if the node lacks
				// it; this update is sent again every 200 ms until the call returns.
				GenericModelHelper.findProperty(property, found.getTask().getNode().getProperty(), true).setValue(value);
				update(found.getTask(), found.getId());
			}
			Thread.sleep(200);
		}
		// The call is already done here; get() gives the answer or throws an ExecutionException
		// that wraps the fault.
		return response;
	}

	@Test
	void addTaskSyncAnswersTheTaskDoneOrAFault() throws Exception {
		// Achieved set to DONE ends the task normally, and the answer carries that property.
		GJaxbTask done = endTask("sync-done", "Achieved", "DONE").get().getResponse().getTask();
		assertEquals("DONE", GenericModelHelper.findProperty("Achieved", done.getNode().getProperty()).getValue());
		// Acceptance REJECT, Cancelled true and Ignored true each make addTaskSync fault; node ids
		// such as "sync-Cancelled" keep each round's task apart.
		for (Map.Entry<String, String> end : Map.of("Acceptance", "REJECT", "Cancelled", "true", "Ignored", "true").entrySet()) {
			ExecutionException fault = assertThrows(ExecutionException.class, () -> endTask("sync-" + end.getKey(), end.getKey(), end.getValue()).get());
			assertEquals(FaultMessage.class, fault.getCause().getClass());
		}
		GJaxbAddTaskSync withoutNodeId = new GJaxbAddTaskSync();
		withoutNodeId.setTask(task(null, "No id", "u-sync", null));
		// Called on this thread: a task without a node id must fault at once, or the class timeout
		// ends the test.
		assertThrows(FaultMessage.class, () -> humantask.addTaskSync(withoutNodeId));
	}

	@Test
	void aSubscriberGetsTheEventsOfItsResourcesUntilItUnsubscribes() throws Exception {
		RecordingConsumer consumer = new RecordingConsumer();
		String callback = "http://localhost:" + freePort() + "/consumer";
		Endpoint endpoint = Endpoint.publish(callback, consumer);
		GJaxbSubscribeTasksByAssignedToResource subscribe = new GJaxbSubscribeTasksByAssignedToResource();
		subscribe.setCallbackAddress(callback);
		subscribe.setTopic(new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "allHumanTaskTopic"));
		subscribe.getAssignedToIds().addAll(List.of("u-sub", "null"));
		String subscriptionId = humantask.subscribeTasksByAssignedToResource(subscribe).getSubscriptionId();

		// Assigned to u-other, which the subscription does not list, so no event may be sent for
		// it.
		add(task("sub-other", "Other", "u-other", null));
		String id = add(task("sub", "Mine", "u-sub", null));
		update(task("sub", "Mine", "u-sub", null), id);
		remove(id);
		// A Set ignores the order of the events. Set.of throws on a null or duplicate element, so
		// a timed-out poll or a repeated event fails here.
		Set<String> events = Set.of(consumer.events.poll(10, TimeUnit.SECONDS), consumer.events.poll(10, TimeUnit.SECONDS), consumer.events.poll(10, TimeUnit.SECONDS));
		assertEquals(Set.of("addHumanTaskEvent:sub", "updateHumanTaskEvent:sub", "removeHumanTaskEvent:sub"), events);
		// No fourth event within a second, so nothing was sent for the u-other task.
		assertNull(consumer.events.poll(1, TimeUnit.SECONDS));

		GJaxbUnSubscribeTasksByAssignedToResource unsubscribe = new GJaxbUnSubscribeTasksByAssignedToResource();
		unsubscribe.setSubscriptionId(subscriptionId);
		humantask.unSubscribeTasksByAssignedToResource(unsubscribe);
		add(task("sub-after", "After", "u-sub", null));
		// After unsubscribing, an add for u-sub must no longer reach the consumer.
		assertNull(consumer.events.poll(1, TimeUnit.SECONDS));
		endpoint.stop();

		subscribe.setTopic(new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "unknownTopic"));
		// The same request with a topic outside the service's topic set answers a fault instead of
		// a subscription id.
		assertThrows(FaultMessage.class, () -> humantask.subscribeTasksByAssignedToResource(subscribe));
	}

	@Test
	void addTaskASyncCallBackAnswers() throws Exception {
		HumanTaskCallBack callBack = new HumantaskCallBackService().getHumantaskCallBackSOAP();
		((BindingProvider) callBack).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceAddress + "HumanTaskCallBack");
		// An empty callback request is accepted and answers null.
		assertNull(callBack.addTaskASyncCallBack(new GJaxbAddTaskASyncCallBack()));
	}
}
