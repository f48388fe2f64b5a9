package com.lv2000.rep2excel.convert.runtime;

import com.lv2000.rep2excel.common.MyLoggerFactory;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;

/**
 * The shared executor of conversion tasks: a fixed number of threads and a bounded queue; a task
 * that does not fit is rejected with RejectedExecutionException. Also hands out task ids.
 */
public class TaskExecutorHolder {
	private static Log log = MyLoggerFactory.getLogger();
	private static final TaskExecutorHolder instance = new TaskExecutorHolder();
	private final AtomicLong lastId = new AtomicLong();
	private final Set<String> taskIds = ConcurrentHashMap.newKeySet();
	private final ThreadPoolExecutor executor;

	private TaskExecutorHolder() {
		AppContext ctx = AppContext.getInstance();
		executor = new ThreadPoolExecutor(ctx.getTaskThreads(), ctx.getTaskThreads(), 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(ctx.getMaxQueuedTasks()), r -> {
					Thread t = new Thread(r, "rep2excel-task");
					t.setDaemon(true);
					return t;
				});
	}

	public static TaskExecutorHolder getInstance() {
		return instance;
	}

	public String newTaskId() {
		String id = System.currentTimeMillis() + "-" + lastId.incrementAndGet();
		taskIds.add(id);
		return id;
	}

	/**
	 * @throws java.util.concurrent.RejectedExecutionException when the queue is full
	 */
	public void submit(Runnable task) {
		executor.execute(task);
	}

	public void removeTask(String taskId) {
		taskIds.remove(taskId);
	}

	public void deleteFile(String path) {
		if (!new File(path).delete()) {
			log.info("Could not delete temporary file " + path);
		}
	}
}
