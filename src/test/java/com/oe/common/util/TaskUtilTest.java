/*
 * Exercises TaskUtil with small CommonTask subclasses whose call records the task's name in ran,
 * so tests can check which tasks ran and in what order. It covers starting a task, dependent
 * tasks, repeating schedules, and how a shared lock object keeps a second task from running while
 * the first holds it.
 */
package com.oe.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oe.common.SeedLogin;
import com.oe.common.TestEnv;
import com.oe.common.tasks.CommonTask;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.concurrent.Worker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskUtilTest {

	/**
	 * A thread-safe list, because tasks add to it on pool threads while the test thread reads it.
	 * JUnit makes a new instance for each test method, so each test gets its own list.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void init() {
		TestEnv.init();
	}

	private CommonTask<String> task(String name, Callable<String> body) {
		return new CommonTask<String>("TaskUtilTest", name) {
			@Override
			protected String call() throws Exception {
				// The name is recorded before the body runs, so a task counts as run even if its
				// body throws.
				ran.add(name);
				return body.call();
			}
		};
	}

	@Test
	void aTaskRunDirectlyIsNoLongerRunningWhenItEnds() throws Exception {
		CommonTask<String> direct = task("direct", () -> "done");
		CommonTask<String> next = task("next", () -> "done");
		// Both tasks use ran as their lock. run is called directly on the test thread rather than
		// through TaskUtil.
		direct.setLockObject(ran);
		next.setLockObject(ran);
		direct.run();
		// Once the direct run has ended, the shared lock no longer counts as held.
		SeedLogin.await(() -> !TaskUtil.alreadyRunning(next));
	}

	@Test
	void startRunsTheTask() throws Exception {
		CommonTask<String> task = task("one", () -> "done");
		CompletableFuture<String> result = new CompletableFuture<>();
		// The success handler runs on the FX thread; the future hands the value over to the test
		// thread.
		task.setOnSucceeded(e -> result.complete(task.getValue()));
		TaskUtil.start(task);
		assertEquals("done", result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void startAllTasksRunsDependentsAfterTheirDependencyAndReportsFailures() throws Exception {
		CommonTask<String> first = task("first", () -> "ok");
		CommonTask<String> second = task("second", () -> "ok");
		// second starts only after first has run.
		second.setDependency(first);
		CommonTask<String> failing = task("failing", () -> {
			throw new IllegalStateException("broken");
		});
		CommonTask<String> afterFailing = task("afterFailing", () -> "never");
		afterFailing.setDependency(failing);
		CommonTask<String> third = task("third", () -> "never");
		third.setDependency(afterFailing);
		CompletableFuture<List<CommonTask>> failed = new CompletableFuture<>();
		TestEnv.onFx(() -> {
			// The second argument completes failed with an empty list when everything succeeds.
			// The third completes it with the list of failed tasks.
			TaskUtil.startAllTasks(FXCollections.observableArrayList(first, second, failing, afterFailing, third),
					() -> failed.complete(List.of()), failed::complete);
			return null;
		});
		// Only failing is reported: the tasks that depend on it are not counted as failures.
		assertEquals(List.of(failing), failed.get(10, TimeUnit.SECONDS));
		assertTrue(ran.indexOf("first") < ran.indexOf("second"));
		// A dependent of a failed task is never started.
		assertFalse(ran.contains("afterFailing"));
		// second still reaches SUCCEEDED despite the failure on another branch.
		assertEquals(Worker.State.SUCCEEDED, TestEnv.onFx(second::getState));
	}

	@Test
	void scheduleRepeats() throws Exception {
		CountDownLatch runs = new CountDownLatch(2);
		// A 20 ms period; two counts prove the action repeats rather than running once.
		ScheduledFuture<?> future = TaskUtil.schedule(runs::countDown, 20, TimeUnit.MILLISECONDS);
		assertTrue(runs.await(10, TimeUnit.SECONDS));
		// Cancelled so the repeating action stops once the test ends.
		future.cancel(false);
	}

	@Test
	void taskWithTheLockOfARunningTaskIsDropped() throws Exception {
		Object lock = new Object();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CommonTask<String> holder = task("holder", () -> {
			started.countDown();
			release.await(10, TimeUnit.SECONDS);
			return "held";
		});
		CommonTask<String> duplicate = task("duplicate", () -> "ran");
		holder.setLockObject(lock);
		// Both tasks share the lock, so duplicate must not run while holder is inside its call.
		duplicate.setLockObject(lock);
		CompletableFuture<String> held = new CompletableFuture<>();
		holder.setOnSucceeded(e -> held.complete(holder.getValue()));
		TaskUtil.start(holder);
		// Waits until holder is in its body, so it holds the lock before duplicate starts.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		TaskUtil.start(duplicate);
		// the duplicate's run renames its pool thread before it checks the lock
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals(duplicate.getName())); i++) {
			Thread.sleep(50);
		}
		// Extra time for duplicate's lock check to happen before holder lets go.
		Thread.sleep(200);
		release.countDown();
		assertEquals("held", held.get(10, TimeUnit.SECONDS));
		// duplicate's body never ran, and its state is still READY, so it was dropped before its
		// own work began.
		assertFalse(ran.contains("duplicate"));
		assertEquals(Worker.State.READY, TestEnv.onFx(duplicate::getState));
	}
}
