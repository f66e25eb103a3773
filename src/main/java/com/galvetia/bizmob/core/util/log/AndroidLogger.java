/*
 * Forwards info, error and debug messages to android.util.Log at the matching level. When the
 * message is null, it logs a fixed placeholder text under the same tag, so no call passes null to
 * Log.
 */
package com.galvetia.bizmob.core.util.log;

import android.util.Log;

/**
 *android platform dependency, util.log wrapper<br/>
 */
public final class AndroidLogger implements Logger {

    @Override
    public void info(String tag, final String message) {
        if(message != null)Log.i(tag, message);
        else Log.i(tag,"message is null");
    }

    @Override
    public void error(String tag,final String message){
        if(message != null)Log.e(tag, message);
        else Log.e(tag,"message is null");
    }

    @Override
    public void debug(String tag, final String message){
        if(message != null)Log.d(tag, message);
        else Log.d(tag,"message is null");
    }
}
