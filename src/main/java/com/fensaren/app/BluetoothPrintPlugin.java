package com.fensaren.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 蓝牙打印插件，JS 侧 {@code Capacitor.Plugins.BluetoothPrint}。
 *
 * <p>本仓库只含其注册（MainActivity.onCreate）；方法未在此实现，也无原生代码调用。
 */
@CapacitorPlugin(name = "BluetoothPrint")
public class BluetoothPrintPlugin extends Plugin {
}
