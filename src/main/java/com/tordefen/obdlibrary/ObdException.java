/*
 * Exception carrying a numeric error code and, when the server named one, an error key, with a
 * user-facing message taken from app string resources where possible. fromException builds one
 * from a failure plus the raw response text, and fromJson builds one from an error object that is
 * already parsed.
 */
package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.format.TimeUtils;

import org.json.JSONObject;

public class ObdException extends Exception {

    private String errorKey;
    private int errorCode;

    public ObdException(int code, Throwable throwable) {
        super(throwable);
        errorCode=code;
    }

    public ObdException(int code,String message,Throwable throwable) {
        super(message,throwable);
        errorCode=code;
    }

    public ObdException(int code,String key, String message, Throwable throwable) {
        super(message,throwable);
        errorCode=code;
        errorKey=key;
    }

    public ObdException(int code) {
        super();
        errorCode=code;
    }

    /**
     * Code -1 uses the no_connection_available string resource when the app defines one, and the
     * extra text otherwise. Other codes first try extra as JSON of the form
     * {"error":{"code":...,"message":...}}: the code names a string resource whose text wins over
     * the server message, and the code is kept as the error key. For example,
     * {"error":{"code":"some_key","message":"Server text"}}, with no string named some_key, gives
     * key some_key and message "Server text".
     */
    public static ObdException fromException(int code,Exception e, String extra) {
        if (code==-1) {
            int res=ObdApplication.getInstance().getResources().getIdentifier("no_connection_available", "string", ObdApplication.getInstance().getPackageName());
            if (res!=0) {
                String message = ObdApplication.getInstance().getResources().getString(res);
                return new ObdException(code,message, e);
            } else {
                return new ObdException(code,extra, e);
            }
        } else {
            if (extra!=null && extra.length()>0) {
                try {
                    JSONObject attributes = new JSONObject(extra);
                    if (attributes.has("error")) {
                        JSONObject errorObject=attributes.optJSONObject("error");
                        if (errorObject!=null) {
                            String errorCode = errorObject.getString("code");
                            String defaultMessage = errorObject.optString("message");
                            int res=ObdApplication.getInstance().getResources().getIdentifier(errorCode, "string", ObdApplication.getInstance().getPackageName());
                            String message;
                            if (res!=0) {
                                message= ObdApplication.getInstance().getResources().getString(res);
                            } else {
                                message=defaultMessage;
                            }
                            return new ObdException(code,errorCode, message, e);
                        }
                    }
                } catch (Exception dummy) {

                }
            }
            // Reached when extra is empty, is not JSON, has no error object, or its error object
            // has no code. JSON without an error member becomes the message as raw text, and an
            // empty extra uses the unexpected.error text.
            String msg;
            if (extra == null || extra.length() == 0) {
                msg = TimeUtils.getStringResource("unexpected.error");
            } else {
                msg = extra;
            }
            return new ObdException(code,msg, e);
        }
    }

    /**
     * Uses the same resource lookup as fromException but attaches no cause. A missing or empty
     * message falls back to the unexpected.error text, and errorJson itself must not be null.
     */
    public static ObdException fromJson(int code, JSONObject errorJson) {
        String errorCode = errorJson.optString("code");
        String defaultMessage = errorJson.optString("message");
        int res=ObdApplication.getInstance().getResources().getIdentifier(errorCode, "string", ObdApplication.getInstance().getPackageName());
        String message;
        if (res!=0) {
            message= ObdApplication.getInstance().getResources().getString(res);
        } else {
            message=defaultMessage;
        }
        if (message==null || message.length()==0) {
            message = TimeUtils.getStringResource("unexpected.error");
        }
        return new ObdException(code,errorCode, message, null);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorKey() {
        return errorKey;
    }
}
