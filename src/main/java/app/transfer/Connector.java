package app.transfer;

import printer.model.PrintListener;
import printer.model.PrintParameters;

/**
 * 连接器接口，定义所有打印传输方式的通用方法
 */
public interface Connector {

    /**
     * 设置打印监听器
     * @param listener 打印监听器
     */
    void setCallback(PrintListener listener);

    /**
     * 连接到打印设备
     * @param params 打印参数
     * @param address 设备地址
     */
    boolean connect(PrintParameters params, String address);

    /**
     * 断开连接
     */
    boolean disconnect();
}
