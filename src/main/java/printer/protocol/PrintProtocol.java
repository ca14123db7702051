/*
 * Builds and inspects framed byte packets, plus helpers for JSON task descriptions, images, byte
 * arrays and logging. Each frame is a 6-byte header followed by the payload. The header holds the
 * marker 0xBC, a type byte set per encoder, and the payload length as a little-endian int.
 * readLength parses that header back. Text goes through toUtf8Bytes and images through
 * compressJpeg before framing. Logging happens only when the static debug flag is set, and then it
 * also goes to Logger.
 */
package printer.protocol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import printer.model.PrintParameters;

public class PrintProtocol {

	/**
	 * Single switch for both logError and logDebug; when false, neither writes to Log nor to
	 * Logger.
	 */
	public static boolean debug = false;
	public static String tag = "print";

	public static void logError(String msg) {
		if (debug) {
			Log.e(tag, msg);
			recordLog(msg);
		}
	}


	/**
	 * Returns 0 for null, for a frame of 6 bytes or fewer, or for a frame not starting with 0xBC.
	 * Otherwise it returns the declared payload length from bytes 2 to 5. A header-only frame
	 * therefore also reads as 0, and the type byte at index 1 is not checked.
	 */
	public static int readLength(byte[] data) {
		if (data == null || data.length <= 6)
			return 0;
		if (data[0] != (byte) 0xBC)
			return 0;
		return readIntLE(data, 2);
	}

	/**
	 * Masks each byte with 0xff so sign extension cannot leak into higher bits. For example, bytes
	 * 0x10 0x00 0x00 0x00 give 16. offset+3 must lie inside the array.
	 */
	public static int readIntLE(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16)
				| ((data[offset + 3] & 0xff) << 24);
	}


	public static byte[] encodeText(String msg) {
		byte[] text = toUtf8Bytes(msg);
		// Payload starts at index 6, after the marker, the type byte and four length bytes.
		byte[] bytes = new byte[text.length + 6];
		System.arraycopy(text, 0, bytes, 6, text.length);
		bytes[0] = (byte) 0xBC;
		bytes[1] = (byte) 0x00;
		// The length counts payload bytes only, not the header.
		byte[] len = intToLeBytes(text.length);
		for (int index = 0; index < len.length; ++index) {
			bytes[index + 2] = len[index];
		}
		return bytes;
	}

	public static byte[] encodeImage(Bitmap image) {
		// Compressed at quality 100, so the length field is the JPEG size, not the pixel count.
		byte[] imageData = compressJpeg(image);
		byte[] bytes = new byte[imageData.length + 6];
		System.arraycopy(imageData, 0, bytes, 6, imageData.length);
		bytes[0] = (byte) 0xBC;
		bytes[1] = (byte) 0x03;
		byte[] len = intToLeBytes(imageData.length);
		for (int index = 0; index < len.length; ++index) {
			bytes[index + 2] = len[index];
		}
		logError("img len: " + imageData.length);
		return bytes;
	}

	/**
	 * Produces the same bytes as encodeData: type 0x01 with a UTF-8 payload.
	 */
	public static byte[] encodeMessage(String msg) {
		byte[] text = toUtf8Bytes(msg);
		byte[] bytes = new byte[text.length + 6];
		System.arraycopy(text, 0, bytes, 6, text.length);
		bytes[0] = (byte) 0xBC;
		bytes[1] = (byte) 0x01;
		byte[] len = intToLeBytes(text.length);
		for (int index = 0; index < len.length; ++index) {
			bytes[index + 2] = len[index];
		}
		return bytes;
	}

	public static byte[] encodeData(String msg) {
		byte[] text = toUtf8Bytes(msg);
		byte[] bytes = new byte[text.length + 6];
		System.arraycopy(text, 0, bytes, 6, text.length);
		bytes[0] = (byte) 0xBC;
		bytes[1] = (byte) 0x01;
		byte[] len = intToLeBytes(text.length);
		for (int index = 0; index < len.length; ++index) {
			bytes[index + 2] = len[index];
		}
		return bytes;
	}

	public static byte[] encodeSettings(byte[] settings) {
		// Four extra bytes sit between the header and the settings, and the length field covers
		// them. With 3 settings bytes, the frame is 13 bytes long with a length of 7.
		byte[] bytes = new byte[settings.length + 6 + 4];
		System.arraycopy(settings, 0, bytes, 10, settings.length);
		bytes[0] = (byte) 0xBC;
		bytes[1] = (byte) 0x02;
		byte[] len = intToLeBytes(settings.length + 4);
		for (int index = 0; index < len.length; ++index) {
			bytes[index + 2] = len[index];
		}
		// Bytes 6 to 9 are fixed to 0x01; the caller's settings start at index 10.
		bytes[6] = 0x01;
		bytes[7] = 0x01;
		bytes[8] = 0x01;
		bytes[9] = 0x01;
		return bytes;
	}

	/**
	 * Writes two lowercase hex digits per byte, each followed by a space, so the output ends with
	 * a space. For example, {0x0A, 0xFF} gives "0a ff ".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				stringBuilder.append('0');
			}
			stringBuilder.append(hex);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	public static byte[] toUtf8Bytes(String data) {
		// Null and empty both become an empty array, so the encoders then produce a bare 6-byte
		// header with length 0.
		if (TextUtils.isEmpty(data))
			data = "";
		byte[] bytes = null;
		try {
			bytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Least significant byte first; for example, 300 gives {0x2C, 0x01, 0x00, 0x00}.
	 */
	public static byte[] intToLeBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (value >> 24 & 255);
		bytes[2] = (byte) (value >> 16 & 255);
		bytes[1] = (byte) (value >> 8 & 255);
		bytes[0] = (byte) (value & 255);
		return bytes;
	}

	/**
	 * @Description:  data are separated to dataList
	 */
	public static List<byte[]> splitBytes(byte[] data, int size) {
		// Full chunks come first, then one shorter tail of data.length % size bytes. For example,
		// 10 bytes with size 4 give chunks of 4, 4 and 2. An array shorter than size is returned
		// as the only element, the same array and not a copy. A size of zero throws on the
		// division.
		List<byte[]> result = new ArrayList<>();
		int count = data.length / size;
		int left = data.length % size;
		if (data.length < size) {
			result.add(data);
			return result;
		} else {
			for (int i = 0; i < count; i++) {
				byte[] temp = new byte[size];
				for (int j = 0; j < size; j++) {
					temp[j] = data[i * size + j];
				}
				result.add(temp);
			}
		}
		if (left != 0) {
			byte[] temp = new byte[left];
			for (int i = 0; i < left; i++) {
				temp[i] = data[count * size + i];
			}
			result.add(temp);
		}
		return result;
	}

	/**
	 * A null input is not an error: one null returns the other array itself, and both null give an
	 * empty array. A new array is allocated only when both are non-null.
	 */
	public static byte[] concatBytes(byte[] bt1, byte[] bt2) {
		byte[] btResult = null;
		if (bt1 != null && bt2 != null) {
			btResult = new byte[bt1.length + bt2.length];
			System.arraycopy(bt1, 0, btResult, 0, bt1.length);
			System.arraycopy(bt2, 0, btResult, bt1.length, bt2.length);
		} else {
			if (bt1 == null) {
				bt1 = bt2 != null ? bt2 : new byte[]{};
			}
			btResult = bt1;
		}
		return btResult;
	}

	/**
	 * Same fields as taskToJson, but a String payload goes under pdata as a plain string.
	 * Non-String payloads are left out, and a JSONException yields an empty string.
	 */
	public static String taskToJsonRaw(PrintParameters task) {
		try {
			JSONObject object = new JSONObject();
			object.put("tp", 1002);
			object.put("taskid", task.taskId);
			object.put("copies", task.copies);
			object.put("ptype", task.contentType);
			object.put("paper_width", task.paperWidth);
			object.put("paper_height", task.paperHeight);
			object.put("paper_type", task.paperType);
			if (task.payload instanceof String)
				object.put("pdata", task.payload);
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A String payload must itself be JSON object text. If it is not, the JSONException is caught
	 * and the whole result is the empty string.
	 */
	public static String taskToJson(PrintParameters task) {
		try {
			JSONObject object = new JSONObject();
			object.put("tp", 1002);
			object.put("taskid", task.taskId);
			object.put("copies", task.copies);
			object.put("ptype", task.contentType);
			object.put("paper_width", task.paperWidth);
			object.put("paper_height", task.paperHeight);
			object.put("paper_type", task.paperType);
			if (task.payload instanceof String)
				object.put("pdata", new JSONObject((String) task.payload));
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Unlike concatBytes, two null inputs return null rather than an empty array.
	 */
	public static byte[] mergeBytes(byte[] bt1, byte[] bt2) {
		if (bt1 == null || bt2 == null)
			return bt1 == null ? bt2 : bt1;
		byte[] bytes = new byte[bt1.length + bt2.length];
		for (int i = 0; i < bytes.length; i++) {
			if (i < bt1.length) {
				bytes[i] = bt1[i];
			} else {
				bytes[i] = bt2[i - bt1.length];
			}
		}
		return bytes;
	}

	public static Bitmap toGrayscale(Bitmap srcBitmap) {
		int srcHeight = srcBitmap.getHeight();
		// The output is RGB_565, so source alpha is not kept. Zero saturation in the color matrix
		// turns each pixel gray as it is drawn.
		Bitmap grayBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(grayBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(colorMatrixColorFilter);
		canvas.drawBitmap(srcBitmap, 0, 0, paint);
		return grayBitmap;
	}

	public static byte[] compressJpeg(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		return outputStream.toByteArray();
	}


	public static void logDebug(String msg) {
		if (debug) {
			Log.d(tag, msg);
			recordLog(msg);
		}
	}

	/**
	 * Reached only from logError and logDebug, and only while debug is true.
	 */
	private static void recordLog(String msg) {
		Logger.getInstance().log(msg);
	}
}
