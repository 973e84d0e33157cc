/*
 * Exposes the human-task SOAP service. Tasks are marshalled to JSON, wrapped in a CDATA element
 * and kept in a storage collection named per host and port through a Storage client. They are read
 * back by parsing the stored JSON and unmarshalling its task sub-document. Adds, updates and
 * removals are announced asynchronously through the notification producer, on a topic-specific
 * human-task topic and on a catch-all one. addTaskSync also blocks on a Locker until a response
 * task arrives through the notifier client, then turns cancellation, ignoring, rejection or error
 * into a fault. Every operation logs unexpected exceptions and wraps them in a FaultMessage.
 */
package fr.belmerix.gind.humantask.service;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.humantask.FaultMessage;
import fr.belmerix.gind.humantask.GJaxbAddHumanTaskEvent;
import fr.belmerix.gind.humantask.GJaxbAddTaskASync;
import fr.belmerix.gind.humantask.GJaxbAddTaskASyncResponse;
import fr.belmerix.gind.humantask.GJaxbAddTaskSync;
import fr.belmerix.gind.humantask.GJaxbAddTaskSyncResponse;
import fr.belmerix.gind.humantask.GJaxbFindTask;
import fr.belmerix.gind.humantask.GJaxbFindTaskResponse;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceId;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceIdResponse;
import fr.belmerix.gind.humantask.GJaxbGetTask;
import fr.belmerix.gind.humantask.GJaxbGetTaskResponse;
import fr.belmerix.gind.humantask.GJaxbGetTodoList;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveHumanTaskEvent;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbRemoveTaskResponse;
import fr.belmerix.gind.humantask.GJaxbSubscribeTasksByAssignedToResource;
import fr.belmerix.gind.humantask.GJaxbSubscribeTasksByAssignedToResourceResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbTodoList;
import fr.belmerix.gind.humantask.GJaxbUnSubscribeTasksByAssignedToResource;
import fr.belmerix.gind.humantask.GJaxbUnSubscribeTasksByAssignedToResourceResponse;
import fr.belmerix.gind.humantask.GJaxbUpdateHumanTaskEvent;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTaskResponse;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.storage.GJaxbGet;
import fr.belmerix.gind.storage.GJaxbGetResponse;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.GJaxbUpdateResponse;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@WebService(portName = "humantaskSOAP", serviceName = "humantaskService", targetNamespace = "http://www.gind.belmerix.fr/humantask", wsdlLocation = "wsdl/humantask.wsdl", endpointInterface = "fr.belmerix.gind.humantask.Humantask")
@BindingType(value = SOAPBinding.SOAP11HTTP_BINDING)
public class HumantaskSOAPImpl implements Humantask {

    /**
     * Base name of the storage collection; the constructor appends a host-and-port suffix once, so
     * every operation of one instance reads and writes the same collection.
     */
    private String humanTaskCollection = "HumanTask";

    private static final Logger LOG = LoggerFactory.getLogger(HumantaskSOAPImpl.class.getName());

    /**
     * Storage endpoint, possibly rewritten to localhost by the constructor; addTaskSync also
     * appends "Subscriber" to it to reach the storage subscription endpoint.
     */
    private String storageClientAddress = null;

    private Storage client = null;

    private String clientAddress = null;

    /**
     * Holds the per-task lockers and the storage update subscriptions that addTaskSync waits on.
     */
    private HumantaskNotifier notifierClient = null;

    private Endpoint notifierClientServer = null;

    /**
     * Used both for the subscriptions that outside callers make by assigned resource and, through
     * its notifier, for every human-task event sent.
     */
    private NotificationManagerImpl producer = null;

    /**
     * Expects the context to hold "storage" (a URI), "host" and "port"; a missing key throws
     * NullPointerException and a non-numeric port throws NumberFormatException, both before any
     * client is created.
     */
    public HumantaskSOAPImpl(Map<String, Object> context, HumantaskNotifier notifierClient, NotificationManagerImpl producer) throws Exception {
        storageClientAddress = (String) context.get("storage");
        URI urlDefinedStockage = URI.create(storageClientAddress);
        // When the storage URI points at this service's own host, it is reached over plain HTTP on
        // localhost with the same port and path instead.
        if (context.get("host").toString().trim().equals(urlDefinedStockage.getHost().trim())) {
            storageClientAddress = IPUtil.TRANSPORT_PROTOCOL.HTTP + "://" + "localhost" + ":" + urlDefinedStockage.getPort()
                    + urlDefinedStockage.getPath();
        }
        String suffixMongoId = RegExpHelper.toRegexFriendlyName(context.get("host").toString().replace(".", "_")) + "_"
                + Integer.parseInt(context.get("port").toString());
        humanTaskCollection += "_" + suffixMongoId;
        // The client is built from the possibly rewritten address, so every storage call and the
        // subscriber address share it.
        client = StorageClient.createClient(storageClientAddress);
        this.producer = producer;
        this.notifierClient = notifierClient;
    }

    // escapes a value so it stays inside a JSON string literal of a storage query
    private static String escapeJsonString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Stores the task and returns its storage id at once, without waiting for anyone to handle the
     * task.
     */
    @Override
    public GJaxbAddTaskASyncResponse addTaskASync(GJaxbAddTaskASync parameters) throws FaultMessage {
        LOG.trace("Executing operation addTaskASync");
        try {
            GJaxbTask task = parameters.getTask();
            GJaxbPut putRequest = new GJaxbPut();
            putRequest.setCollection(humanTaskCollection);
            // The task JSON goes into a CDATA section of a gind:json element so that it travels as
            // text inside the XML put request; getTask and the queries read it back through
            // getTextContent.
            String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA[" + JSONJAXBContext.getInstance().marshallAnyElement(task) + "]]></gind:json>";
            putRequest.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            GJaxbPutResponse putResponse = client.put(putRequest);
            GJaxbAddTaskASyncResponse _return = new GJaxbAddTaskASyncResponse();
            _return.setDeployedTaskId(putResponse.getId());
            // The id is set only after the put, so the stored JSON lacks it, but the add event
            // sent next carries it.
            task.setDeployedTaskId(putResponse.getId());
            notifyOnHumanTaskEvent(task, new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "addHumanTaskTopic"),
                    parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Stores or refreshes the task, then blocks the calling thread until the response task shows
     * up in its Locker, and maps the outcome properties to a response or a fault.
     */
    @Override
    public GJaxbAddTaskSyncResponse addTaskSync(GJaxbAddTaskSync parameters) throws FaultMessage {
        LOG.trace("Executing operation addTask");
        try {
            // add the task to storage
            GJaxbTask task = parameters.getTask();
            GJaxbAddTaskSyncResponse _return = new GJaxbAddTaskSyncResponse();
            // With no deployed id, the task is put first to get an id, then updated with a
            // re-marshalled copy that now contains that id. With an id, only the update is done,
            // and the id is reused as the response id.
            if (task.getDeployedTaskId() == null) {
                GJaxbPut putRequest = new GJaxbPut();
                putRequest.setCollection(humanTaskCollection);
                String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                        + JSONJAXBContext.getInstance().marshallAnyElement(task) + "]]></gind:json>";
                putRequest.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement());
                GJaxbPutResponse putResponse = client.put(putRequest);
                // parameters.getTask() is the same object as task, so the update document built
                // next includes the new deployed id.
                parameters.getTask().setDeployedTaskId(putResponse.getId());

                GJaxbUpdate updateRequest = new GJaxbUpdate();
                updateRequest.setCollection(humanTaskCollection);
                updateRequest.setId(putResponse.getId());
                document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                        + JSONJAXBContext.getInstance().marshallAnyElement(task) + "]]></gind:json>";
                updateRequest.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement());
                client.update(updateRequest);

                task.setDeployedTaskId(putResponse.getId());
                _return.setId(putResponse.getId());
            } else {
                GJaxbUpdate updateRequest = new GJaxbUpdate();
                updateRequest.setCollection(humanTaskCollection);
                updateRequest.setId(task.getDeployedTaskId());
                String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                        + JSONJAXBContext.getInstance().marshallAnyElement(task) + "]]></gind:json>";
                updateRequest.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement());
                client.update(updateRequest);
                _return.setId(task.getDeployedTaskId());
            }
            // create subscription and lock the task
            if (task.getNode().getId() == null || task.getNode().getId().isEmpty()) {
                throw new Exception("id of task cannot be null!!!");
            }
            GJaxbAndmessageContaining andmessageContaining = new GJaxbAndmessageContaining();
            // The subscription filter matches storage update messages whose text contains "id" :
            // "<deployedTaskId>", i.e. updates of this task's document only.
            andmessageContaining.getMessage().add("\"id\" : \"" + task.getDeployedTaskId() + "\"");
            Locker locker = new Locker();
            LOG.trace("Locker created for task {} ({})", parameters.getTask().getDeployedTaskId(),
                    GenericModelHelper.getName(parameters.getTask().getNode()));
            // The locker is handed to the notifier under the deployed id before subscribing and
            // before the add event is sent; the wait loop below ends only once its task response
            // is non-null.
            notifierClient.addLockers(parameters.getTask().getDeployedTaskId(), locker);
            String subscriptionId = notifierClient.subscribeOn(storageClientAddress + "Subscriber",
                    new QName("http://www.gind.belmerix.fr/EventType", "updateDocumentTopic"), andmessageContaining, null);
            locker.setSubscriptionId(subscriptionId);
            // wait() needs the locker's monitor. The loop re-checks the response after each
            // wake-up, so a spurious wake-up or a notify before a response is set does not end the
            // wait.
            synchronized (locker) {
                // notify human task creation
                notifyOnHumanTaskEvent(task, new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "addHumanTaskTopic"),
                        parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
                // then wait for the locker to "be released"
                while (locker.getTaskResponse() == null) {
                    locker.wait();
                }
            }
            // The storage subscription is dropped once the response is in; the locker stays
            // registered with the notifier as far as this method is concerned.
            notifierClient.unsubscribeOn(storageClientAddress + "Subscriber", locker.getSubscriptionId());
            GJaxbProperty cancelled = GenericModelHelper.findProperty("Cancelled", locker.getTaskResponse().getNode()
                    .getProperty());
            GJaxbProperty acceptance = GenericModelHelper.findProperty("Acceptance", locker.getTaskResponse().getNode()
                    .getProperty());
            GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", locker.getTaskResponse().getNode()
                    .getProperty());
            // The extra true argument is passed only for "Error Message", which is then written to
            // unguarded in the checks below.
            GJaxbProperty errorMsg = GenericModelHelper.findProperty("Error Message", locker.getTaskResponse().getNode()
                    .getProperty(), true);

            // Outcomes are checked in a fixed order: Cancelled, then Ignored, then a default error
            // text, then REJECT or ERROR. For example, Acceptance REJECT with no error message
            // gives the fault "Error occured (without error message)".
            if (cancelled != null && "true".equals(cancelled.getValue())) {
                errorMsg.setValue("Process cancelled");
                throw new FaultMessage(errorMsg.getValue(), null);
            }

            GJaxbProperty ignored = GenericModelHelper.findProperty("Ignored", locker.getTaskResponse().getNode()
                    .getProperty());
            if (ignored != null && "true".equals(ignored.getValue())) {
                throw new FaultMessage("Task ignored", null);
            }

            // The default text is set even for a task that then succeeds; it is placed on the
            // returned task's property list.
            if (errorMsg.getValue() == null) {
                errorMsg.setValue("Error occured (without error message)");
            }
            boolean rejected = acceptance != null && "REJECT".equals(acceptance.getValue());
            boolean errored = achieved != null && "ERROR".equals(achieved.getValue());
            if (rejected || errored) {
                throw new FaultMessage(errorMsg.getValue(), null);
            }

            _return.setResponse(new GJaxbAddTaskSyncResponse.Response());
            _return.getResponse().setTask(locker.getTaskResponse());
            return _return;
        } catch (FaultMessage e) {
            LOG.info("human task {} ended without being done: {}", parameters.getTask().getDeployedTaskId(), e.getMessage());
            throw e;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Loads one task by storage id. When storage returns no element, the response is returned with
     * no task set.
     */
    @Override
    public GJaxbGetTaskResponse getTask(GJaxbGetTask parameters) throws FaultMessage {
        LOG.trace("Executing operation getTask");
        try {
            GJaxbGetTaskResponse _return = new GJaxbGetTaskResponse();
            GJaxbGet query = new GJaxbGet();
            query.setCollection(humanTaskCollection);
            query.setId(parameters.getDeployedTaskId());
            GJaxbGetResponse queryResponse = client.get(query);
            if (queryResponse.getAny() != null) {
                Element result = queryResponse.getAny();
                // The element text is the stored JSON document; its "task" sub-document is
                // re-wrapped as { "task" : ... } because the unmarshaller expects that root.
                Document doc = Document.parse(result.getTextContent());
                String jsonTask = ((Document) doc.get("task")).toJson();
                GJaxbTask taskToGet = JSONJAXBContext.getInstance().unmarshall("{ \"task\" : " + jsonTask + " }",
                        GJaxbTask.class);
                _return.setTask(taskToGet);
            }
            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Lists tasks from the collection, optionally restricted to one assigned resource id.
     */
    @Override
    public GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList parameters) throws FaultMessage {
        LOG.trace("Executing operation getTodoList");

        try {
            GJaxbGetTodoListResponse _return = new GJaxbGetTodoListResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(humanTaskCollection);
            // A null, blank or literal "null" id sets no query string at all. Otherwise the query
            // matches on task.assignedToIds; for example, id u1 gives "task.assignedToIds" : "u1".
            if (parameters.getAssignedToId() != null && !parameters.getAssignedToId().isBlank()
                    && !parameters.getAssignedToId().equals("null")) {
                query.setQuery("{\n" + "   \"task.assignedToIds\" : \"" + escapeJsonString(parameters.getAssignedToId()) + "\",\n" + "}");
            }

            GJaxbQueryResponse queryResponse = client.query(query);
            if (queryResponse.getAny() != null && !queryResponse.getAny().isEmpty()) {
                GJaxbTodoList todoList = new GJaxbTodoList();
                for (Element result : queryResponse.getAny()) {
                    Document doc = Document.parse(result.getTextContent());
                    // Each task's deployed id is taken from the document's _id, which the stored
                    // JSON of a task may not contain itself.
                    String taskId = doc.get("_id").toString();
                    String jsonTask = ((Document) doc.get("task")).toJson();
                    GJaxbTask task = JSONJAXBContext.getInstance().unmarshall("{ \"task\" : " + jsonTask + " }",
                            GJaxbTask.class);
                    task.setDeployedTaskId(taskId);
                    todoList.getTask().add(task);
                }
                _return.setTodoList(todoList);
            }

            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Removes a task by storage id and returns the removed task when storage sends it back.
     */
    @Override
    public GJaxbRemoveTaskResponse removeTask(GJaxbRemoveTask parameters) throws FaultMessage {
        LOG.trace("Executing operation removeTask");

        try {
            GJaxbRemoveTaskResponse _return = new GJaxbRemoveTaskResponse();
            GJaxbRemove query = new GJaxbRemove();
            query.setCollection(humanTaskCollection);
            query.setId(parameters.getId());
            GJaxbRemoveResponse queryResponse = client.remove(query);
            if (queryResponse.getAny() != null) {
                Element result = queryResponse.getAny();
                Document doc = Document.parse(result.getTextContent());
                String jsonTask = ((Document) doc.get("task")).toJson();
                GJaxbTask taskToRemove = JSONJAXBContext.getInstance().unmarshall("{ \"task\" : " + jsonTask + " }",
                        GJaxbTask.class);
                _return.setTask(taskToRemove);
            }
            // The remove event is sent even when storage returned no document; the event then
            // carries a null task.
            notifyOnHumanTaskEvent(_return.getTask(), new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "removeHumanTaskTopic"),
                    parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Upserts a task. Synchronisation serialises updates across all callers of this instance, and
     * because Java monitors are re-entrant, the recursive call below does not deadlock.
     */
    @Override
    public synchronized GJaxbUpdateTaskResponse updateTask(GJaxbUpdateTask parameters) throws FaultMessage {
        LOG.trace("Executing operation updateTask");

        try {
            GJaxbUpdateTaskResponse _return = new GJaxbUpdateTaskResponse();
            // Without a deployed id, the task is looked up by node id. A match sets the id and
            // recurses into the update branch, and no match falls back to addTaskASync, which
            // sends an add event rather than an update event.
            if (parameters.getDeployedTaskId() == null) {
                GJaxbFindTask findTaskReq = new GJaxbFindTask();
                findTaskReq.setTask(parameters.getTask());
                GJaxbFindTaskResponse findTaskResp = findTask(findTaskReq);
                if (findTaskResp.isSetId()) {
                    parameters.setDeployedTaskId(findTaskResp.getId());
                    return updateTask(parameters);
                } else {
                    GJaxbAddTaskASync addTask = new GJaxbAddTaskASync();
                    addTask.setTask(parameters.getTask());
                    addTask.setCollaborationName(parameters.getCollaborationName());
                    addTask.setKnowledgeSpaceName(parameters.getKnowledgeSpaceName());
                    GJaxbAddTaskASyncResponse addTaskResp = addTaskASync(addTask);
                    _return.setDeployedTaskId(addTaskResp.getDeployedTaskId());
                }

            } else {
                GJaxbUpdate update = new GJaxbUpdate();
                update.setCollection(humanTaskCollection);
                // Checked only when assertions are enabled; the enclosing branch already
                // guarantees it.
                assert (parameters.getDeployedTaskId() != null);
                update.setId(parameters.getDeployedTaskId());
                String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                        + JSONJAXBContext.getInstance().marshallAnyElement(parameters.getTask()) + "]]></gind:json>";
                org.w3c.dom.Document doc = DOMUtil.getInstance().parse(
                        new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
                update.setAny(doc.getDocumentElement());
                GJaxbUpdateResponse updateResponse = client.update(update);
                notifyOnHumanTaskEvent(parameters.getTask(),
                        new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "updateHumanTaskTopic"),
                        parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
                // The returned id is whatever storage reports for the update, not the id that was
                // sent.
                _return.setDeployedTaskId(updateResponse.getId());
            }
            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Finds the first stored task whose node id equals the given task's node id.
     */
    @Override
    public GJaxbFindTaskResponse findTask(GJaxbFindTask parameters) throws FaultMessage {
        try {

            GJaxbFindTaskResponse _return = new GJaxbFindTaskResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(humanTaskCollection);
            StringBuffer queryS = new StringBuffer();
            queryS.append("{\n");
            // A null node id returns an empty response (no id, no task) without querying storage.
            if (parameters.getTask().getNode().getId() != null) {
                queryS.append("   \"task.node.id\" : \"" + escapeJsonString(parameters.getTask().getNode().getId()) + "\"\n");
            } else {
                return _return;
            }
            queryS.append("}");
            query.setQuery(queryS.toString());
            GJaxbQueryResponse queryResponse = client.query(query);
            if (queryResponse.getAny() != null && !queryResponse.getAny().isEmpty()) {
                // Only the first matching document is used; any further matches for the same node
                // id are ignored.
                Element result = queryResponse.getAny().get(0);
                Document doc = Document.parse(result.getTextContent());
                String taskId = doc.get("_id").toString();
                String jsonTask = ((Document) doc.get("task")).toJson();
                GJaxbTask task = JSONJAXBContext.getInstance().unmarshall("{ \"task\" : " + jsonTask + " }",
                        GJaxbTask.class);
                _return.setId(taskId);
                _return.setTask(task);
            }

            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Registers a caller's callback on a topic with the producer, optionally filtered by assigned
     * resource ids.
     */
    @Override
    public GJaxbSubscribeTasksByAssignedToResourceResponse subscribeTasksByAssignedToResource(
            GJaxbSubscribeTasksByAssignedToResource parameters) throws FaultMessage {

        GJaxbSubscribeTasksByAssignedToResourceResponse response = new GJaxbSubscribeTasksByAssignedToResourceResponse();

        try {
            GJaxbAndmessageContaining andMsg4Doc = new GJaxbAndmessageContaining();
            if (parameters.getAssignedToIds() != null && !parameters.getAssignedToIds().isEmpty()) {
                List<String> cleanedAssignedToIds = new ArrayList<>();
                for (String assignedToId : parameters.getAssignedToIds()) {
                    // Null, blank and literal "null" ids are dropped, so a list holding only such
                    // values subscribes with an empty filter.
                    if (assignedToId != null && !assignedToId.isBlank() && !assignedToId.equals("null")) {
                        cleanedAssignedToIds.add(assignedToId);
                    }
                }
                if (!cleanedAssignedToIds.isEmpty()) {
                    // All remaining ids go into one message built from the list's toString; for
                    // example, ids a, null, b give "assignedToIds" : "[a, b]".
                    andMsg4Doc.getMessage().add("\"assignedToIds\" : \"" + cleanedAssignedToIds + "\"");
                }
            }

            GJaxbSubscribe subscribeRequest = WSNHelper.getInstance().createSubscription(parameters.getCallbackAddress(),
                    parameters.getTopic(), andMsg4Doc, null);
            GJaxbSubscribeResponse resp = producer.subscribe(subscribeRequest);

            // The subscription id returned to the caller is the address of the subscription
            // reference, which is what unSubscribeTasksByAssignedToResource later takes.
            response.setSubscriptionId(resp.getSubscriptionReference().getAddress().getValue());
            return response;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    @Override
    public GJaxbUnSubscribeTasksByAssignedToResourceResponse unSubscribeTasksByAssignedToResource(
            GJaxbUnSubscribeTasksByAssignedToResource parameters) throws FaultMessage {

        GJaxbUnSubscribeTasksByAssignedToResourceResponse response = new GJaxbUnSubscribeTasksByAssignedToResourceResponse();

        try {

            GJaxbUnsubscribe unsubscribeRequest = WSNHelper.getInstance().createUnSubscription(parameters.getSubscriptionId());
            producer.unsubscribe(unsubscribeRequest);
            return response;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

    /**
     * Sends the event for one topic without blocking the caller. Each call gets its own
     * single-thread executor, and shutdown lets that thread finish the queued job and then end.
     */
    private void notifyOnHumanTaskEvent(GJaxbTask task, QName topic, String collaborationName, String knowledgeSpaceName) {
        ExecutorService runner = Executors.newSingleThreadExecutor();
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking on the task object serialises event sending for the same task
                    // instance across concurrent calls.
                    synchronized (task) {

                        AbstractJaxbObject o = null;

                        // The event type is chosen by the topic: add, update or remove events each
                        // carry the task and the collaboration and knowledge-space names.
                        if (topic.equals(new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "addHumanTaskTopic"))) {
                            GJaxbAddHumanTaskEvent event = new GJaxbAddHumanTaskEvent();
                            event.setTask(task);
                            event.setCollaborationName(collaborationName);
                            event.setKnowledgeSpaceName(knowledgeSpaceName);
                            o = event;
                        } else if (topic.equals(new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "updateHumanTaskTopic"))) {
                            GJaxbUpdateHumanTaskEvent event = new GJaxbUpdateHumanTaskEvent();
                            event.setTask(task);
                            event.setCollaborationName(collaborationName);
                            event.setKnowledgeSpaceName(knowledgeSpaceName);
                            o = event;
                        } else if (topic.equals(new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "removeHumanTaskTopic"))) {
                            GJaxbRemoveHumanTaskEvent event = new GJaxbRemoveHumanTaskEvent();
                            event.setTask(task);
                            event.setCollaborationName(collaborationName);
                            event.setKnowledgeSpaceName(knowledgeSpaceName);
                            o = event;
                        }
                        LOG.trace("notif send: \n{}", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(o)));
                        // Each event is sent twice, on its own topic and on allHumanTaskTopic, so
                        // listeners of either receive it.
                        HumantaskSOAPImpl.this.producer.getNotifier().sendNotificationOnTopic(o, topic, null, true);
                        HumantaskSOAPImpl.this.producer.getNotifier().sendNotificationOnTopic(o,
                                new QName("http://www.gind.belmerix.fr/HumanTaskTopic", "allHumanTaskTopic"), null, true);

                    }
                } catch (Exception e) {
                    // Failures are only logged at warn level because this runs on the executor
                    // thread and nobody waits for its result.
                    LOG.warn(e.getMessage(), e);
                }

            }
        });
        runner.shutdown();
    }

    /**
     * Returns every stored task whose processInstanceId equals the given one, each with its
     * deployed id taken from the document's _id.
     */
    @Override
    public GJaxbFindTasksByProcessInstanceIdResponse findTasksByProcessInstanceId(
            GJaxbFindTasksByProcessInstanceId parameters) throws FaultMessage {
        try {

            GJaxbFindTasksByProcessInstanceIdResponse _return = new GJaxbFindTasksByProcessInstanceIdResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(humanTaskCollection);
            StringBuffer queryS = new StringBuffer();
            queryS.append("{\n");
            // The id is escaped before being placed inside the JSON string, so quotes or
            // backslashes in it cannot end the string literal; a null id becomes the text null
            // inside the quotes.
            queryS.append("   \"task.processInstanceId\" : \"" + escapeJsonString(parameters.getProcessInstanceId()) + "\"\n");
            queryS.append("}");
            query.setQuery(queryS.toString());
            GJaxbQueryResponse queryResponse = client.query(query);
            // With no matches, the task list of the response stays empty.
            if (queryResponse.getAny() != null && !queryResponse.getAny().isEmpty()) {
                for (Element result : queryResponse.getAny()) {
                    Document doc = Document.parse(result.getTextContent());
                    String taskId = doc.get("_id").toString();
                    String jsonTask = ((Document) doc.get("task")).toJson();
                    GJaxbTask task = JSONJAXBContext.getInstance().unmarshall("{ \"task\" : " + jsonTask + " }",
                            GJaxbTask.class);
                    task.setDeployedTaskId(taskId);
                    _return.getTask().add(task);
                }
            }

            return _return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FaultMessage(e.getMessage(), null, e);
        }
    }

}
