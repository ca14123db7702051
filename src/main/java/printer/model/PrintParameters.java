/*
 * Mutable settings for one print job: paper size and type, copies, density, content type, target
 * model, and a payload whose Java type depends on the content. The two factory methods fill it for
 * text or a bitmap and stamp a task id from the clock. PrintProtocol.taskToJson and taskToJsonRaw
 * read these fields into a JSON description. A String payload is only put into the JSON when it is
 * a String.
 */
package printer.model;

import android.graphics.Bitmap;

public class PrintParameters {

	public static int TYPE_COMMAND = 0;
	public static int TYPE_STREAM = 1;
	public static int TYPE_IMAGE = 2;
	public int density = 1;
	public String taskId;
	public int copies = 1;
	public int contentType = 1;
	// 纸张宽度
	public double paperWidth = 80;
	// 纸张高度
	public double paperHeight;
	// 纸张类型
	public int paperType = 1;
	// 需要打印的类容，根据传入不同的类型打印不同的数据
	public Object payload;
	public String printModel = "CLP-180";

	public int printType = TYPE_IMAGE;

	/**
	 * Sets contentType 1 and a String payload. The taskId is the millisecond clock, so two calls
	 * in the same millisecond get equal ids.
	 */
	public static PrintParameters ofText(String txt, int printType, String printModel) {
		PrintParameters printParameters = new PrintParameters();
		printParameters.contentType = 1;
		printParameters.payload = txt;
		printParameters.printType = printType;
		printParameters.printModel = printModel;
		printParameters.taskId = String.valueOf(System.currentTimeMillis());
		return printParameters;
	}

	/**
	 * Sets contentType 4 and keeps the default printModel. Copies, density and paper fields stay
	 * at their defaults.
	 */
	public static PrintParameters ofBitmap(Bitmap bitmap, int printType) {
		PrintParameters printParameters = new PrintParameters();
		printParameters.contentType = 4;
		printParameters.payload = bitmap;
		printParameters.printType = printType;
		printParameters.taskId = String.valueOf(System.currentTimeMillis());
		return printParameters;
	}

	@Override
	public String toString() {
		return "PrintParameters{" +
				"taskid='" + taskId + '\'' +
				", copies=" + copies +
				", ptype=" + contentType +
				", paper_width=" + paperWidth +
				", paper_height=" + paperHeight +
				", paper_type=" + paperType +
				", printModel='" + printModel + '\'' +
				", printType=" + printType +
				'}';
	}
}
