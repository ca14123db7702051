/*
 * Plain mutable holder for a task id, data, message and integer state; toString labels message as
 * "msg".
 */
package printer.model;

public class PrintBean {
	public String taskId;
	public String data;
	public String message;
	public int state;

	@Override
	public String toString() {
		return "PrintBean{" +
				"taskId='" + taskId + '\'' +
				", data='" + data + '\'' +
				", msg='" + message + '\'' +
				", state=" + state +
				'}';
	}
}
