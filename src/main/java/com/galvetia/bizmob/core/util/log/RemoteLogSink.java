package com.galvetia.bizmob.core.util.log;

/**
 * LogData 저장주체 abstraction <br/>
 */
public interface RemoteLogSink {
    void write(String data);
    void disconnect();
    boolean isConnected();
}
