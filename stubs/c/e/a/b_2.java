// Stand-in for an outside label-command library (package c.e.a) that no registry here serves:
// builds a label as TSPL commands, each ending in CR LF, with text in GBK. Only the members that
// LabelTemplates calls.
package c.e.a;

import java.nio.charset.Charset;
import java.util.Vector;

public class b_2 {
    /** Print density, DENSITY 0-15. */
    public enum a_2 {
        DNESITY4(4);

        final int value;

        a_2(int value) {
            this.value = value;
        }
    }

    /** Print direction, the first value of DIRECTION. */
    public enum b_3 {
        FORWARD(0);

        final int value;

        b_3(int value) {
            this.value = value;
        }
    }

    /** QR code error correction level. */
    public enum c_2 {
        LEVEL_L("L");

        final String value;

        c_2(String value) {
            this.value = value;
        }
    }

    /** Text magnification along x or y. */
    public enum d_2 {
        MUL_1(1), MUL_2(2), MUL_3(3);

        final int value;

        d_2(int value) {
            this.value = value;
        }
    }

    /** Font names: the built-in fonts 4 and 5, and the simplified Chinese font. */
    public enum e_2 {
        FONT_4("4"), FONT_5("5"), SIMPLIFIED_CHINESE("TSS24.BF2");

        final String value;

        e_2(String value) {
            this.value = value;
        }
    }

    /** Cash drawer pin: 0 for pin 2, 1 for pin 5. */
    public enum f_2 {
        F5(1);

        final int value;

        f_2(int value) {
            this.value = value;
        }
    }

    /** Mirror image, the second value of DIRECTION. */
    public enum g_2 {
        NORMAL(0);

        final int value;

        g_2(int value) {
            this.value = value;
        }
    }

    /** The tear-off switch. */
    public enum h_2 {
        ON("ON");

        final String value;

        h_2(String value) {
            this.value = value;
        }
    }

    /** Rotation of text and QR codes, in degrees. */
    public enum i_2 {
        ROTATION_0(0);

        final int value;

        i_2(int value) {
            this.value = value;
        }
    }

    private static final Charset GBK = Charset.forName("GBK");
    private final Vector<Byte> command = new Vector<>();

    /** Label size in mm. */
    public void j(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    /** Gap between labels in mm. */
    public void e(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void d(b_3 direction, g_2 mirror) {
        add("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void h(h_2 on) {
        add("SET TEAR " + on.value);
    }

    /** Origin of the label's coordinates, in dots. */
    public void i(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void c(a_2 density) {
        add("DENSITY " + density.value);
    }

    public void m(c.e.a.a_2 on) {
        add("SET PEEL " + on.value);
    }

    /** Clears the image buffer. */
    public void b() {
        add("CLS");
    }

    public void n(int x, int y, e_2 font, i_2 rotation, d_2 xMul, d_2 yMul, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xMul.value + ","
                + yMul.value + ",\"" + text + "\"");
    }

    /** QR code in automatic encoding mode. */
    public void g(int x, int y, c_2 level, int cellWidth, i_2 rotation, String code) {
        add("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value + ",\"" + code + "\"");
    }

    public void f(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void k(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public void a(f_2 pin, int t1, int t2) {
        add("CASHDRAWER " + pin.value + "," + t1 + "," + t2);
    }

    /** The commands added so far. */
    public Vector<Byte> o() {
        return command;
    }

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(GBK)) {
            command.add(b);
        }
    }
}
