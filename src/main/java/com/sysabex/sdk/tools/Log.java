/*
 * Wraps android.util.Log behind one process-wide switch. Each level method funnels into writeLog,
 * which maps the Priority to the matching platform call.
 */
package com.sysabex.sdk.tools;

public class Log {

    enum Priority {
        Debug,
        Info,
        Warning,
        Error;
    }

    /**
     * Defaults to false, so nothing is written until setEnable(true) is called.
     */
    private static boolean _canWrite;

    public static void d(String tag, String msg){
        writeLog(tag, msg, Priority.Debug);
    }

    public static void e(String tag, String msg){
        writeLog(tag, msg, Priority.Error);
    }

    public static void i(String tag, String msg){
        writeLog(tag, msg, Priority.Info);
    }

    public static void setEnable(boolean enable){
        _canWrite = enable;
    }

    public static void w(String tag, String msg){
        writeLog(tag, msg, Priority.Warning);
    }

    private static void writeLog(String tag, String msg, Priority priority){

        if(_canWrite) {
            switch (priority){
                case Debug:
                    android.util.Log.d(tag, msg);
                    break;
                case Error:
                    android.util.Log.e(tag, msg);
                    break;
                case Info:
                    android.util.Log.i(tag, msg);
                    break;
                case Warning:
                    android.util.Log.w(tag, msg);
                    break;
            }
        }
    }

}
