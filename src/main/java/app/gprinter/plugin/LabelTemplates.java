/*
 * Builds a Vector<Byte> for each of seven label layouts, one static method per layout, with no
 * fields or other shared state. Each method creates a fresh b_2 and makes the same opening calls
 * on it; only buildSimpleOrderLabel differs, passing 40 instead of 60 as the second argument to j.
 * It then passes strings and x/y coordinates to it and ends with the same three calls before
 * returning the result of o(). A running y grows by a fixed step per line, so each line's position
 * depends on how many lines the earlier fields used. Long text is wrapped by character count, not
 * by measured width.
 */
package app.gprinter.plugin;

import android.util.Log;

import c.e.a.a_2;
import c.e.a.b_2;

import java.util.Map;
import java.util.Vector;

/**
 *
 * 标签模板
 */
public class LabelTemplates {

	/**
	 * The values for customer, goodsName, quantity and deliveryDate must not be null, because
	 * length() or concat() is called on them. remarks and pickingPositionNo may be missing.
	 */
	public static Vector<Byte> buildOrderLabel(Map<String, String> map){
		Integer lx=20;// 左边开始
        b_2 label = new b_2();
        label.j(58, 60);
        label.e(2);
        label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
        label.h(b_2.h_2.ON);
        label.i(0, 0);
        label.c(b_2.a_2.DNESITY4);
        label.m(a_2.ON);
        label.b();

		Integer y = lx;
		// Names of 16 or 17 characters go to the else branch and stay on one line. A 20-character
		// name gives "★ " plus characters 0–14 at y=20 and characters 15–19 at y=80. y then
		// becomes 150, which puts the dashed line at 124.
		if(map.get("customer").length()>17){// 大于17字符换行
			y = lx;
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2,
					"★ "+map.get("customer").substring(0, 15));
			y = y+60;
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2, map.get("customer").substring(15));
			// The dashed line is drawn 26 above the new y, so it falls between the customer lines
			// and the goods line that starts at this y.
			y = y+70;
			label.n(lx,
					y-26,
					b_2.e_2.FONT_4,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1,
					"------------------------------------");
		}else{
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2, "★ "+map.get("customer"));
			// With a short name, the customer is at y=20, the dashed line at 64 and goods at 90.
			y = y+70;
			label.n(lx,
					y-26,
					b_2.e_2.FONT_4,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1,
					"------------------------------------");
		}

		// 商品
		if(map.get("goodsName").length()>15){
			// A goodsName longer than 15 characters is split at index 15, and the rest goes 60
			// lower without the "商品：" prefix.
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2, "商品：".concat(map.get("goodsName").substring(0, 15)));
			y = y+60;
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2, map.get("goodsName").substring(15));
		}else{
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_2, "商品：".concat(map.get("goodsName")));
		}

		// 数量
		y = y+60;
		// preStockOutQuantity and unit are joined with +, so a missing one appears as the text
		// "null". quantity goes through concat and must be non-null.
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2, "数量：".concat(map.get("quantity")).concat(" / ").concat(map.get("preStockOutQuantity")+map.get("unit")));

		// 日期
		y = y+60;
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1, "送货日期：".concat(map.get("deliveryDate")));

		// 备注
		if (map.get("remarks")!=null && !map.get("remarks").trim().isEmpty()) {
			// Whitespace-only remarks are skipped. y advances only when remarks are added, so the
			// picking line moves up 40 when they are absent.
			y = y+40;
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1, "备注：".concat(map.get("remarks")));
		}

		// 拣货
		if (map.get("pickingPositionNo")!=null && !map.get("pickingPositionNo").isEmpty()) {
			// A value made only of spaces passes this check because it is not trimmed. It then
			// fails isLetterDigit and takes the SIMPLIFIED_CHINESE branch.
			y = y+50;

			// "A12" gives true and selects FONT_5 at MUL_1. "A-12" or any Chinese text gives false
			// and selects SIMPLIFIED_CHINESE at MUL_3 in both directions.
			boolean isLetterDigit = isLetterDigit(map.get("pickingPositionNo"));
			Log.d("检测是否数字母选择字体", "[pickingPositionNo:"+map.get("pickingPositionNo")+"][isLetterDigit:"+isLetterDigit+"]");
			label.n(lx,
					y,
					isLetterDigit?b_2.e_2.FONT_5:b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					isLetterDigit?b_2.d_2.MUL_1:b_2.d_2.MUL_3,
					isLetterDigit?b_2.d_2.MUL_1:b_2.d_2.MUL_3,
					map.get("pickingPositionNo"));
		}
		
		// These three closing calls come after all content, in the same order in every builder.
		label.f(1, 1);
		label.k(2, 100);
        label.a(b_2.f_2.F5, 255, 255);
        return label.o();// 获得标签指令集
	}

	/**
	 * text is wrapped after 8 characters, and lines are 80 apart. A 12-character text puts
	 * characters 0–7 at y=20 and 8–11 at y=100. y becomes 180 for the dashed line, and code goes
	 * to g at (120, 240). For text of 8 characters or fewer, y becomes 120.
	 */
	public static Vector<Byte> buildQrLabel(String text, String code){
		Integer lx=20;// 左边开始
		b_2 label = new b_2();
		label.j(58, 60);
		label.e(2);
		label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
		label.h(b_2.h_2.ON);
		label.i(0, 0);
		label.c(b_2.a_2.DNESITY4);
		label.m(a_2.ON);
		label.b();

		Integer y = lx;
		if(text.length()<=8){
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					text);
			y = y + 100;
		}else{
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					text.substring(0, 8));
			y = y+80;
			// Past 17 characters, only characters 8–16 are passed for the second line.
			if(text.length()<=17)
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					text.substring(8));
			else
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						text.substring(8,17));
			y = y+80;
		}

		label.n(lx,
				y,
				b_2.e_2.FONT_4,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1,
				"------------------------------------");

		// x is fixed at lx+100 and y sits 60 below the dashed line. Longer text therefore shifts
		// it down by 60.
		label.g(lx+100,	y+60,
				b_2.c_2.LEVEL_L, 4,
				b_2.i_2.ROTATION_0,
				code);
		y = y+60;

		label.f(1, 1);
		label.k(2, 100);
		label.a(b_2.f_2.F5, 255, 255);
		return label.o();// 获得标签指令集
	}

	/**
	 * Every line here uses MUL_1 in both directions and steps 40, about two thirds of the 60 step
	 * used in buildOrderLabel. A 20-character customer gives characters 0–16 at y=20 and 17–19 at
	 * y=60. goodsName is never wrapped.
	 */
	public static Vector<Byte> buildSimpleOrderLabel(Map<String, String> map){
		Integer lx=20;// 左边开始
        b_2 label = new b_2();
        label.j(58, 40);
        label.e(2);
        label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
        label.h(b_2.h_2.ON);
        label.i(0, 0);
        label.c(b_2.a_2.DNESITY4);
        label.m(a_2.ON);
        label.b();

		Integer y = 20;
		if(map.get("customer").length()>17){// 大于17字符换行
			y = lx;
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1,
					map.get("customer").substring(0, 17));
			y = y+40;
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1, map.get("customer").substring(17));
		}else{
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1, map.get("customer"));
		}

		y = y+40;
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1, "商品：".concat(map.get("goodsName")));

		y = y+40;
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1, "数量：".concat(map.get("quantity")).concat(" / ").concat(map.get("preStockOutQuantity")+map.get("unit")));

		y = y+40;
        label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1, "送货日期：".concat(map.get("deliveryDate")));

		// 备注
		if (map.get("remarks")!=null && !map.get("remarks").trim().isEmpty()) {
			y = y+40;
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_1,
					b_2.d_2.MUL_1, "备注：".concat(map.get("remarks")));
		}

		// 拣货
		if (map.get("pickingPositionNo")!=null && !map.get("pickingPositionNo").isEmpty()) {
			// With remarks present, the picking number sits 90 below the delivery date; without
			// them, 50 below.
			y = y+50;

			boolean isLetterDigit = isLetterDigit(map.get("pickingPositionNo"));
			Log.d("检测是否数字母选择字体", "[pickingPositionNo:"+map.get("pickingPositionNo")+"][isLetterDigit:"+isLetterDigit+"]");
			label.n(lx,
					y,
					isLetterDigit?b_2.e_2.FONT_5:b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					isLetterDigit?b_2.d_2.MUL_1:b_2.d_2.MUL_3,
					isLetterDigit?b_2.d_2.MUL_1:b_2.d_2.MUL_3,
					map.get("pickingPositionNo"));
		}

		label.f(1, 1);
		label.k(2, 100);
        label.a(b_2.f_2.F5, 255, 255);
        return label.o();// 获得标签指令集
	}

	/**
	 * Unlike the other layouts, y starts at 80 and a fixed heading comes first, so text starts at
	 * 180. text longer than 17 characters uses three lines: 0–7, 8–16 and 17 to the end. A
	 * 20-character text puts lines at 180, 260 and 340, with code at 420. Up to 8 characters puts
	 * code at 280, and 9–17 characters puts it at 340.
	 */
	public static Vector<Byte> buildCompanyLabel(String text, String code){
		Integer y=80;
		Integer lx=20;// 左边开始
		b_2 label = new b_2();
		label.j(58, 60);
		label.e(2);
		label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
		label.h(b_2.h_2.ON);
		label.i(0, 0);
		label.c(b_2.a_2.DNESITY4);
		label.m(a_2.ON);
		label.b();

		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2,
				"示例商行");
		y = y + 100;

		if(text.length()<=8){
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					text);
			y = y + 100;
		}else{
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					text.substring(0, 8));
			y = y + 80;

			if(text.length()<=17){
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						text.substring(8));
			}else{
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						text.substring(8,17));
				y = y+80;
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						text.substring(17));
			}

			y = y + 80;
		}

		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2,
				code);

		label.f(1, 1);
		label.k(2, 100);
		label.a(b_2.f_2.F5, 255, 255);
		return label.o();// 获得标签指令集
	}

	/**
	 * Requires materialName to be non-null. It is wrapped like the text in buildQrLabel, and the
	 * qrcode value goes to g at (120, dashed-line y + 60).
	 */
	public static Vector<Byte> buildMaterialLabel(Map<String, String> map){
		Integer lx=20;// 左边开始
        b_2 label = new b_2();
        label.j(58, 60);
        label.e(2);
        label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
        label.h(b_2.h_2.ON);
        label.i(0, 0);
        label.c(b_2.a_2.DNESITY4);
        label.m(a_2.ON);
        label.b();


        Integer y = lx;
        String name = map.get("materialName");
        if(name.length()<=8){
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					name);
			y = y + 100;
		}else{
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					name.substring(0,8));
			y = y+80;
			if(name.length()<=17)
				label.n(lx, y,
						b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						name.substring(8));
			else
				label.n(lx, y,
						b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						name.substring(8,17));
			y = y+80;
		}

		label.n(lx, y,
				b_2.e_2.FONT_4,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1,
				"------------------------------------");

		String qrcode = map.get("qrcode");
		label.g(lx+100,	y+60,
				b_2.c_2.LEVEL_L, 4,
				b_2.i_2.ROTATION_0,
				qrcode);
		y = y+60;

		label.f(1, 1);
		label.k(2, 100);
        label.a(b_2.f_2.F5, 255, 255);
        return label.o();// 获得标签指令集
	}

	/**
	 * Same name wrapping as buildMaterialLabel, but g gets x = lx+200. The weight and batch lines
	 * follow at y+80 and y+160 on the left. For a name of 8 characters or fewer, the dashed line
	 * is at 120, g at (220, 180), weight at (20, 200) and batch at (20, 280).
	 */
	public static Vector<Byte> buildBatchLabel(Map<String, String> map){
		Integer lx=20;// 左边开始
        b_2 label = new b_2();
        label.j(58, 60);
        label.e(2);
        label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
        label.h(b_2.h_2.ON);
        label.i(0, 0);
        label.c(b_2.a_2.DNESITY4);
        label.m(a_2.ON);
        label.b();


        Integer y = lx;
        String name = map.get("materialName");
        if(name.length()<=8){
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					name);
			y = y + 100;
		}else{
			label.n(lx, y,
					b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_2,
					b_2.d_2.MUL_2,
					name.substring(0,8));
			y = y+80;
			if(name.length()<=17)
				label.n(lx, y,
						b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						name.substring(8));
			else
				label.n(lx, y,
						b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_2,
						b_2.d_2.MUL_2,
						name.substring(8,17));
			y = y+80;
		}

		label.n(lx, y,
				b_2.e_2.FONT_4,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_1,
				"------------------------------------");

		String qrcode = map.get("qrcode");
		label.g(lx+200,	y+60,
				b_2.c_2.LEVEL_L, 4,
				b_2.i_2.ROTATION_0,
				qrcode);

		y = y+80;
		// specifications and produceDate go through concat and must be non-null.
		String specifications = map.get("specifications");
		label.n(lx, y,
				b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2,
				"重量：".concat(specifications));
		y = y+80;
		String produceDate = map.get("produceDate");
		label.n(lx, y,
				b_2.e_2.SIMPLIFIED_CHINESE,
				b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2,
				"批次：".concat(produceDate));


		label.f(1, 1);
		label.k(2, 100);
        label.a(b_2.f_2.F5, 255, 255);
        return label.o();// 获得标签指令集
	}

	/**
	 * merchantCode is drawn at MUL_3 and wrapped at indexes 5 and 11. A 14-character code puts
	 * characters 0–4 at y=20, 5–10 at 100 and 11–13 at 180, leaving y at 280. Up to 5 characters
	 * leaves y at 120.
	 */
	public static Vector<Byte> buildProductLabel(String merchantCode, String weight, String materialName, String qrtext){
		Integer lx=20;// 左边开始
		b_2 label = new b_2();
		label.j(58, 60);
		label.e(2);
		label.d(b_2.b_3.FORWARD, b_2.g_2.NORMAL);
		label.h(b_2.h_2.ON);
		label.i(0, 0);
		label.c(b_2.a_2.DNESITY4);
		label.m(a_2.ON);
		label.b();

		Integer y=lx;
		if(merchantCode.length()<=5){
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_3,
					b_2.d_2.MUL_3,
					merchantCode);
			y = y + 100;
		}else {
			label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
					b_2.i_2.ROTATION_0,
					b_2.d_2.MUL_3,
					b_2.d_2.MUL_3,
					merchantCode.substring(0, 5));
			y = y + 80;
			if (merchantCode.length() <= 11)
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_3,
						b_2.d_2.MUL_3,
						merchantCode.substring(5));
			else {
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_3,
						b_2.d_2.MUL_3,
						merchantCode.substring(5, 11));
				y = y + 80;
				label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE,
						b_2.i_2.ROTATION_0,
						b_2.d_2.MUL_3,
						b_2.d_2.MUL_3,
						merchantCode.substring(11));
			}

			y = y + 100;
		}

		// g shares the starting y of the materialName line. Its x of 230 uses lx before lx is
		// increased.
		label.g(lx+210,	y,
				b_2.c_2.LEVEL_L, 4,
				b_2.i_2.ROTATION_0,
				qrtext);

		// After this, materialName and weight start at x=40, 20 further right than the merchant
		// code lines. weight is 60 below materialName.
		lx+=20;
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2, materialName);
		y = y+60;
		label.n(lx, y, b_2.e_2.SIMPLIFIED_CHINESE, b_2.i_2.ROTATION_0,
				b_2.d_2.MUL_1,
				b_2.d_2.MUL_2, "重量：".concat(weight));
		y = y+60;

		label.f(1, 1);
		label.k(2, 100);
		label.a(b_2.f_2.F5, 255, 255);
		return label.o();// 获得标签指令集
	}

	/**
	 * matches() must cover the whole string, and + needs at least one character. So "" gives false
	 * and "AB12" gives true. Only ASCII letters and digits match, and null throws
	 * NullPointerException.
	 */
	public static boolean isLetterDigit(String str)  {
		String regex = "^[a-z0-9A-Z]+$";
		return str.matches(regex);
	}

}
