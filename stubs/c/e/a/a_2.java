// Stand-in for an outside label-command library (package c.e.a) that no registry here serves: the
// on/off value that b_2.m takes.
package c.e.a;

public enum a_2 {
    ON("ON");

    final String value;

    a_2(String value) {
        this.value = value;
    }
}
