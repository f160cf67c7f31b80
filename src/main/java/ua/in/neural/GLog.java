/*
 * Thin wrappers over android.util.Log: error and info log under the fixed tag GLog as
 * class->method = message, while sendError uses class.method as its tag.
 */
package ua.in.neural;

import android.util.Log;

public class GLog {

    public static void error(String _class, String method, String error) {
        Log.e("GLog", _class + "->" + method + " = " + error);
    }

    public static void info(String _class, String method, String info) {
        Log.i("GLog", _class + "->" + method + " = " + info);
    }

    public static void sendError(String tag, String className, String method, String text) {
        Log.e(className + "." + method, tag + ": " + text);
    }
}
