/*
 * Parcelable factory behind PrintTask.CREATOR: rebuilds a task through its Parcel constructor and
 * allocates typed arrays.
 */
package printer.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PrintTaskCreator implements Parcelable.Creator<PrintTask> {

	@Override
	public PrintTask createFromParcel(Parcel source) {
		return new PrintTask(source);
	}

	@Override
	public PrintTask[] newArray(int size) {
		return new PrintTask[size];
	}
}
