package net.torbeza.tour.webservice;

import java.util.ArrayList;

/**
 * Runs the pushed requests on background threads, at most MAX_ACTIVE at a time; the others wait
 * in order and start as running ones complete.
 */
public class WebServiceThreadManager {
	private static final int MAX_ACTIVE = 5;

	private static WebServiceThreadManager instance = null;

	private final ArrayList<Runnable> active = new ArrayList<>();
	private final ArrayList<Runnable> queue = new ArrayList<>();

	public static synchronized WebServiceThreadManager getInstance() {
		if (instance == null)
			instance = new WebServiceThreadManager();
		return instance;
	}

	/**
	 * Called from create() on the caller's thread.
	 */
	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_ACTIVE)
			startNext();
	}

	/**
	 * Called at the end of run() on the worker thread.
	 */
	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	private void startNext() {
		if (queue.isEmpty())
			return;
		Runnable next = queue.remove(0);
		active.add(next);
		new Thread(next).start();
	}
}
