package c.e.a;

import java.util.Vector;

public class b_2 {
    public enum a_2 { DNESITY4 }
    public enum b_3 { FORWARD }
    public enum c_2 { LEVEL_L }
    public enum d_2 { MUL_1, MUL_2, MUL_3 }
    public enum e_2 { FONT_4, FONT_5, SIMPLIFIED_CHINESE }
    public enum f_2 { F5 }
    public enum g_2 { NORMAL }
    public enum h_2 { ON }
    public enum i_2 { ROTATION_0 }

    public void j(int width, int height) { throw new UnsupportedOperationException("not yet written"); }
    public void e(int gap) { throw new UnsupportedOperationException("not yet written"); }
    public void d(b_3 direction, g_2 mirror) { throw new UnsupportedOperationException("not yet written"); }
    public void h(h_2 on) { throw new UnsupportedOperationException("not yet written"); }
    public void i(int x, int y) { throw new UnsupportedOperationException("not yet written"); }
    public void c(a_2 density) { throw new UnsupportedOperationException("not yet written"); }
    public void m(c.e.a.a_2 on) { throw new UnsupportedOperationException("not yet written"); }
    public void b() { throw new UnsupportedOperationException("not yet written"); }
    public void n(int x, int y, e_2 font, i_2 rotation, d_2 xMul, d_2 yMul, String text) { throw new UnsupportedOperationException("not yet written"); }
    public void g(int x, int y, c_2 level, int cellWidth, i_2 rotation, String code) { throw new UnsupportedOperationException("not yet written"); }
    public void f(int sets, int copies) { throw new UnsupportedOperationException("not yet written"); }
    public void k(int level, int interval) { throw new UnsupportedOperationException("not yet written"); }
    public void a(f_2 pin, int t1, int t2) { throw new UnsupportedOperationException("not yet written"); }
    public Vector<Byte> o() { throw new UnsupportedOperationException("not yet written"); }
}
