/*
 * Starts the Database, checks that exactly one new worker thread (class name ending in
 * "$DatabaseThread") appears after start and resume, then clears the database from another thread
 * while a load's completion callback is still running. A later write must still reach the table,
 * showing that the queue keeps being served after the clear.
 */
package org.evvotor.androidtts.database;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.evvotor.androidtts.AppTestBase;
import org.evvotor.androidtts.ui.api.containers.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTestBase {

	/**
	 * Threads are matched by class name; subtracting the set taken before the start isolates the
	 * worker this test created.
	 */
	private static Set<Thread> workers() {
		Set<Thread> workers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$DatabaseThread")) {
				workers.add(thread);
			}
		}
		return workers;
	}

	@Test
	public void oneWorkerHandlesTheQueueThroughAResumeAndAClearMidRequest() throws Exception {
		Set<Thread> earlier = workers();
		Database database = Database.getInstance();
		database.startDatabase(RuntimeEnvironment.getApplication());
		database.resume();
		Set<Thread> ours = workers();
		ours.removeAll(earlier);
		assertEquals(1, ours.size());

		Thread logOut = new Thread(database::clearDatabase);
		database.loadAllFiles(new DatabaseTools.ReadEntryContainer() {
			@Override
			public void completeRequest(File[] files) {
				// The clear starts from inside the completion callback, so it arrives while the
				// worker is still in the middle of a request.
				logOut.start();
				try {
					// The join waits at most 300 ms, so the callback returns even if the clear
					// cannot finish while this callback is running.
					logOut.join(300);
				} catch (InterruptedException e) {
				}
			}
		});
		waitFor(() -> logOut.getState() == Thread.State.TERMINATED);
		File file = new File();
		file.id = "1";
		file.text = "Kept";
		file.voice = "usenglishfemale";
		database.writeFileToDatabase(file);
		waitFor(() -> storedTexts().size() == 1);
	}
}
