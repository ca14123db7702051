/*
 * Parcelable record of a print job's transport, id, address, printer name, copies, paper width,
 * progress, message and state, delivered through PrintTaskListener. Parcelling carries only
 * transport, taskId, address and message, in that order. The other fields come back as zero or
 * null after crossing a Parcel. Rebuilding from a Parcel goes through PrintTaskCreator, exposed as
 * CREATOR.
 */
package printer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintTask implements Parcelable {

	private TransportType transport = TransportType.TRANS_WIFI;
	private String taskId;
	private String address;
	private String printerName;
	private int copies;
	private int paperWidth;
	private int progress;
	private String message;
	private int state;


	/**
	 * Must read in exactly the order writeToParcel writes: transport ordinal, taskId, address,
	 * message. Any mismatch shifts every later value.
	 */
	protected PrintTask(Parcel in) {
		int tmpTransport = in.readInt();
		// -1 marks a null transport; any other value indexes TransportType.values(), so reordering
		// the enum changes what a parcel decodes to.
		this.transport = tmpTransport == -1 ? null : TransportType.values()[tmpTransport];
		this.taskId = in.readString();
		this.address = in.readString();
		this.message = in.readString();
	}

	public static final Creator<PrintTask> CREATOR = new PrintTaskCreator();


	public String getAddress() {
		return address;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getPrinterName() {
		return printerName;
	}

	public int getCopies() {
		return copies;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getPaperWidth() {
		return paperWidth;
	}

	public int getProgress() {
		return progress;
	}

	public String getMessage() {
		return message;
	}

	public int getState() {
		return state;
	}

	public TransportType getTransport() {
		return transport;
	}



	public PrintTask() {
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public void setPaperWidth(int paperWidth) {
		this.paperWidth = paperWidth;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the enum ordinal rather than its name, with -1 for null. printerName, copies,
		// paperWidth, progress and state are not written.
		dest.writeInt(this.transport == null ? -1 : this.transport.ordinal());
		dest.writeString(this.taskId);
		dest.writeString(this.address);
		dest.writeString(this.message);
	}
}
