/*
 * Encodes a Bitmap into a byte buffer with BitmapWriter.writeStandard. output is cleared on entry
 * and set to the bytes only when the writer returns 1; an exception or any other code reports
 * 16387 and returns null.
 */
package app.bitmap.codec;

import android.graphics.Bitmap;

import app.bitmap.BitmapErrors;
import app.bitmap.core.BitmapWriter;

import java.io.ByteArrayOutputStream;

public class BitmapEncoderC {

	public byte[] output;

	public BitmapEncoderC() {
		output = null;
	}

	public byte[] encode(Bitmap bitmap){
		int ret = 0;
		output = null;
		BitmapWriter writer = new BitmapWriter(bitmap);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ret = writer.writeStandard(baos);
		} catch (Exception e) {
			BitmapErrors.report(16387);
			return null;
		}
		if (ret == 1){
			output = baos.toByteArray();
		}else{
			BitmapErrors.report(16387);
		}
		return output;
	}

}
