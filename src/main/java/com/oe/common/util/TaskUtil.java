/*
 * Coordinates background CommonTask runs through two shared synchronized sets. A task is in
 * scheduledToRun from start until setRunning moves it to runningTasks, and it leaves that set when
 * it stops. alreadyRunning scans both sets for another task holding the same lock object, and
 * stopApp waits for both sets to empty before exiting. startAllTasks runs a group with
 * dependencies and reports once every member has finished, and schedule runs periodic jobs on a
 * single scheduler thread.
 */
package com.oe.common.util;

import com.oe.common.tasks.CommonTask;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskUtil {
    private static final Logger log = LoggerFactory.getLogger(TaskUtil.class);

    /**
     * alreadyRunning and setRunning lock TaskUtil.class across both sets. Other writers rely on
     * the sets' own synchronization.
     */
    private static ObservableSet<CommonTask> runningTasks = FXCollections.synchronizedObservableSet(FXCollections.observableSet(new HashSet<>()));
    private static ObservableSet<CommonTask> scheduledToRun = FXCollections.synchronizedObservableSet(FXCollections.observableSet(new HashSet<>()));
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    private static ScheduledExecutorService scheduledPoolService = Executors.newScheduledThreadPool(1);

    public static boolean alreadyRunning(CommonTask task){
        synchronized (TaskUtil.class) {
            // A task without a lock object never conflicts. Otherwise lock objects are compared by
            // identity and the task itself is skipped, so it can check after it has been added.
            if (task.getLockObject() == null) {
                return false;
            }
            return runningTasks.stream()
                    .filter(t -> t != task)
                    .map(CommonTask::getLockObject)
                    .anyMatch(obj -> obj == task.getLockObject())
                    || scheduledToRun.stream()
                    .filter(t -> t != task)
                    .map(CommonTask::getLockObject)
                    .anyMatch(obj -> obj == task.getLockObject());
        }
    }

    public static void setRunning(CommonTask task) {
        synchronized (TaskUtil.class) {
            log.info("setRunning for " + task.getName());
            scheduledToRun.remove(task);
            runningTasks.add(task);
            // Every task that runs, through start() or directly, leaves the set when it stops.
            task.runningProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    runningTasks.remove(task);
                }
            });
        }
    }

    public static void removeFromScheduled(CommonTask task) {
        log.info("removeFromScheduled for " + task.getName());
        scheduledToRun.remove(task);
    }

    public static void start(CommonTask task){
        log.info("start and scheduledToRun.add for "+task.getName());
        // Added before submission, so a conflicting task that calls alreadyRunning sees this one
        // even before its thread starts.
        scheduledToRun.add(task);
        task.runningProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                log.info("Task "+task.getName()+ " started");
            } else {
                log.info("Task "+task.getName()+ " stopped with state "+ task.getState());
                if (task.getState().equals(Worker.State.FAILED)) {
                    log.info("Task " + task.getName() + " FAILED state happened because of: ", task.getException());
                }
            }
        });
        // Submission is deferred to the JavaFX thread, so nothing runs until the toolkit processes
        // it.
        Platform.runLater(() -> executorService.submit(task));
    }

    public static void stopApp() {
        // Only changes to runningTasks trigger the recheck. Once both sets are empty, the process
        // exits with status 0.
        if (runningTasks.size() == 0 && scheduledToRun.size() == 0) {
            System.exit(0);
        } else {
            runningTasks.addListener((SetChangeListener<CommonTask>) change -> {
                log.info("runningTasks: "+runningTasks.size());
                if (runningTasks.size() == 0 && scheduledToRun.size() == 0) {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Listeners are attached in three passes before any root task starts, so no state change can
     * be missed.
     */
    public static void startAllTasks(ObservableList<CommonTask> tasks, Runnable onSuccess, Consumer<List<CommonTask>> onError) {
        if (tasks.size() == 0) {
            onSuccess.run();
        } else {
            List<CommonTask> failed = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
            AtomicInteger runningCount = new AtomicInteger(tasks.size());
            tasks.forEach(task -> {
                task.stateProperty().addListener((observable, oldValue, newValue) -> {
                    // SUCCEEDED, FAILED and CANCELLED each count down once, and only FAILED tasks
                    // are reported. Example: C depends on B and B depends on A. A fails, then B
                    // and C are cancelled in turn, the count goes from 3 to 2 to 1 to 0, and
                    // onError receives only A.
                    if (!newValue.equals(Worker.State.RUNNING) && !newValue.equals(Worker.State.SCHEDULED)) {
                        if (newValue.equals(Worker.State.FAILED)) {
                            failed.add(task);
                            log.error("Error in task "+task.getName(), task.getException());
                        }
                        checkExitState(onSuccess, onError, failed, runningCount);
                    }
                });
            });
            tasks.forEach(task -> {
                if (task.getDependency() != null) {
                    task.getDependency().stateProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue.equals(Worker.State.SUCCEEDED)) {
                            start(task);
                        } else if (newValue.equals(Worker.State.FAILED) || newValue.equals(Worker.State.CANCELLED)) {
                            // counted down by its own state listener, and passed on to its dependants
                            task.cancel();
                        }
                    });
                }
            });
            tasks.forEach(task -> {
                if (task.getDependency() == null) {
                    start(task);
                }
            });
        }
    }

    private static void checkExitState(Runnable onSuccess, Consumer<List<CommonTask>> onError, List<CommonTask> failed, AtomicInteger runningCount) {
        // decrementAndGet lets exactly one finishing task see zero and fire a callback. Null
        // callbacks are skipped here, but for an empty list onSuccess is called directly.
        int i = runningCount.decrementAndGet();
        if (i == 0) {
            if (failed.isEmpty()) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                if (onError != null) {
                    onError.accept(failed);
                }
            }
        }
    }

    public static ScheduledFuture schedule(Runnable task, long delay) {
        return schedule(task,delay,TimeUnit.SECONDS);
    }

    public static ScheduledFuture schedule(Runnable task, long delay, TimeUnit timeUnit) {
        // The first run also waits one delay: schedule(r, 30) runs after 30 seconds, then 30
        // seconds after each run ends. With one pool thread, a long job delays all others, and a
        // run that throws stops its later runs.
        return scheduledPoolService.scheduleWithFixedDelay(task,delay,delay,timeUnit);
    }
}
