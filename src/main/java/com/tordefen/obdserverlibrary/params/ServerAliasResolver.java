/*
 * Resolves four aliases to the message counts of the service's crash, system, trip and SMS fifos,
 * each encoded with CompactNavFormat.formatInt. isAliasSupported accepts exactly BG, BD, BE and
 * BF, and getAliasValue maps each one to its fifo; any other alias is logged and yields an empty
 * string.
 */
package com.tordefen.obdserverlibrary.params;

import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.ServerApplication;

public class ServerAliasResolver implements AliasResolver {

    @Override
    public boolean isAliasSupported(String alias) {
        // equals is called on the literal, so a null alias simply returns false.
        if ("BG".equals(alias)
                || "BD".equals(alias)
                || "BE".equals(alias)
                || "BF".equals(alias)) {
            return true;
        }
        return false;
    }

    @Override
    public String getAliasValue(String alias) {
        String value = "";
        // alias.equals dereferences the argument, so callers must pass a non-null alias here.
        if (alias.equals("BD")) {
            MessagesFifo f = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getCrashFifo();
            // A missing fifo counts as 0, so the alias still yields a formatted value.
            int iValue = 0;
            if (f != null) {
                iValue = f.getMessageCount();
            }
            // The mask keeps the low 18 bits, so counts above 262143 wrap; for example 262144
            // becomes 0.
            value = CompactNavFormat.formatInt(iValue & 0x03FFFF, 64);
        } else if (alias.equals("BF")) {
            MessagesFifo f = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getSystemFifo();
            int iValue = 0;
            if (f != null) {
                iValue = f.getMessageCount();
            }
            value = CompactNavFormat.formatInt(iValue & 0x03FFFF, 64);
        } else if (alias.equals("BG")) {
            MessagesFifo f = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getTripFifo();
            int iValue = 0;
            if (f != null) {
                iValue = f.getMessageCount();
            }
            value = CompactNavFormat.formatInt(iValue & 0x03FFFF, 64);
        } else if (alias.equals("BE")) {
            MessagesFifo f = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getSmsFifo();
            int iValue = 0;
            if (f != null) {
                iValue = f.getMessageCount();
            }
            value = CompactNavFormat.formatInt(iValue & 0x03FFFF, 64);
        } else {
            AppLogger.debug("Params", "server alias not found for key:" + alias);
        }
        return value;
    }
}
