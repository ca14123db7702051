/*
 * Callbacks for one task update, a full task list, and clearing.
 */
package printer.model;

import java.util.List;

public interface PrintTaskListener {
	void onTask(PrintTask task);

	void onTaskList(List<PrintTask> tasks);

	void onCleared();
}
