package com.oe.common.tasks;

import com.oe.common.services.RestClient;
import com.oe.common.util.TaskUtil;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * All tasks in the client are extensions of CommonTask - from this class they
 * are managed and run: 1. CommonTasks are run by TaskUtil that provides queuing
 * and scheduling 2. Each CommonTask can have a dependency (getDependency)
 * 3. Some tasks from certain entity classes cannot run concurrently - see
 * TaskUtil for details on logic of launching tasks
 */
public abstract class CommonTask<V> extends Task<V> {
	private static final Logger log = LoggerFactory.getLogger(CommonTask.class);
	/**
	 * All tasks share the RestClient singleton.
	 */
	protected final RestClient client = RestClient.getInstance();
	/*
	 * Api version, to be used for all calls to REST resources:
	 */
	protected static final String api_url = "/v1/";
	/*
	 * Dependency - pointer to an earlier scheduled CommonTask, that must
	 * successfully finish before this task can be started. If dependency fails,
	 * task will be removed from schedule
	 */
	private CommonTask dependency;

	/*
	 * lockObject - to track if any other task with the same lock object is running
	 */

	private Object lockObject;

	/*
	 * objectName - unique name for the category of objects, not unique to instances
	 * Ex.: TaskName
	 */
	private String objectName;
	/*
	 * actionName - unique name for the category of acts (CRUDL, run, create) that
	 * can be performed on object
	 */
	private String actionName;

	/*
	 * objectID - the id to instance of the object that th task works with
	 */
	private String objectID;

	/**
	 * @param objectName - general object name
	 * @param actionName
	 * @param objectID   - unique name for the instance of object on which we
	 *                   execute this actionName
	 */
	public CommonTask(String objectName, String actionName,String objectID) {
		this(objectName, actionName);
		this.objectID = objectID;
	}

	public CommonTask(String objectName, String actionName) {
		super();
		this.objectName = objectName;
		this.actionName = actionName;
	}

	public void setLockObject(Object lockObject) {
		this.lockObject = lockObject;
	}

	public Object getLockObject() {
		return lockObject;
	}

	/**
	 * Example: "GetUserStateTask-user_state-<email>". A null objectID drops the suffix. The name
	 * is the thread name and what TaskUtil checks for duplicates.
	 */
	public String getName() {
		return objectName + "-" + actionName + (objectID == null ? "" : ("-" + objectID));
	}

	public CommonTask getDependency() {
		return dependency;
	}

	public void setDependency(CommonTask dependency) {
		this.dependency = dependency;
	}

	@Override
	public void run() {
		// The thread is renamed before the duplicate check so that even the warning carries the
		// task name.
		Thread.currentThread().setName(getName());
		// A duplicate is dropped from the schedule without calling super.run(). Its onSucceeded
		// and onFailed handlers therefore never fire.
		if (TaskUtil.alreadyRunning(this)) {
			log.warn("Attempt to start already running task '" + getName() + "'");
			TaskUtil.removeFromScheduled(this);
			return;
		}
		// The task is marked running before call() starts, so a concurrent start of the same name
		// is rejected.
		TaskUtil.setRunning(this);
		log.info("Starting " + getName());
		super.run();
		// Task.run catches exceptions from call(), so this logs on failure as well.
		log.info("Finishing " + getName());
	}
}
