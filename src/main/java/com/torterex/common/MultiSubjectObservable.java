package com.torterex.common;

import com.torterex.common.contract.ICompletable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls onComplete on every observer once all registered tasks are complete. With no tasks
 * registered that condition already holds.
 */
public class MultiSubjectObservable {
	public static final String TAG = MultiSubjectObservable.class.getSimpleName();

	// Guards the check of the task states and the snapshot of the observers in notifyObservers.
	private final Object MUTEX = new Object();
	// Thread safe list
	private final CopyOnWriteArrayList<ICompletable> mObservers = new CopyOnWriteArrayList<ICompletable>();
	// Map of tasks completed. Key identifies the task.
	// True if task completed, else false. Starts off as all false.
	private final ConcurrentHashMap<String, Boolean> mTasksCompleted = new ConcurrentHashMap<String, Boolean>();
	// Dictates if we notify observers when a task is completed or
	// when all tasks are complete
	private final boolean mIsOnlyNotifyOnChange;

	public MultiSubjectObservable(boolean isOnlyNotifyOnChange) {
		mIsOnlyNotifyOnChange = isOnlyNotifyOnChange;
	}

	public MultiSubjectObservable() {
		this(false);
	}

	@SuppressWarnings({"unused"})
	public void register(ICompletable observer) {
		if (observer == null) {
			throw new NullPointerException("Null Observer");
		}

		// Note: if the observable is already notified then we need to add the newly registered
		// observer to the observers list regardless the status of mTasksCompleted ie. we don't
		// need to synchronize access to mTasksCompleted here.
		mObservers.addIfAbsent(observer);
		// Notifies all observers, not only the new one, so earlier observers get onComplete again
		// when tasks are already finished.
		notifyObservers();
	}

	// Must pass in same ref we passed to register
	// to unregister Observer
	@SuppressWarnings({"unused"})
	public void unregister(ICompletable observer) {
		mObservers.remove(observer);
	}

	@SuppressWarnings({"unused"})
	public void registerTask(String taskName) {
		// Registering a name again marks that task incomplete again.
		mTasksCompleted.put(taskName, false);
	}

	public void notifyObservers() {
		List<ICompletable> observersLocal;
		synchronized (MUTEX) {
			if(!areTasksFinished()) return;
			observersLocal = new ArrayList<ICompletable>(mObservers);
		}

		// Callbacks run outside the lock on the calling thread; an observer unregistered after the
		// snapshot may still be called once.
		for (ICompletable observer : observersLocal) {
			observer.onComplete();
		}
	}

	@SuppressWarnings({"unused"})
	public boolean areTasksFinished() {
		for (boolean complete : mTasksCompleted.values()) {
			if (!complete) {
				return false;
			}
		}
		return true;
	}

	public void taskCompleted(String taskName) {
		// Notifies only when this call moves the task from false to true; a repeat or an
		// unregistered name does nothing.
		if(mIsOnlyNotifyOnChange) {
			// put/replace one-by-one does atomic compare and swap
			if(mTasksCompleted.replace(taskName, false, true))
				notifyObservers();
		} else {
			// put also adds an unknown name as already completed, and every call notifies.
			mTasksCompleted.put(taskName, true);
			notifyObservers();
		}
	}
}
