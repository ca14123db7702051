package app.text.layout;

/**
 * 对齐方式
 */
public enum Align {
    LEFT,//居左
    CENTER,//居中
    /**
     * TextItem treats any value other than LEFT or CENTER, including null, as right-aligned.
     */
    RIGHT,//居右
}
