package c.e.a;

public enum a_2 {
    ON
}
