/*
 * Callback pair for raw byte data with a code, and for task status with id and message.
 */
package printer.model;

public interface PrintListener {
	void onData(int code, byte[] data);
	void onStatus(int code, String taskId, String message);

}
