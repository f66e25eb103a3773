package com.galvetia.bizmob.core.util.log;

/**
 * Logger를 android platform code의 Log interface 를 대체하기 위한 interface
 */
public interface Logger {
    void info (String tag, String message);

    void error (String tag,String message);

    void debug(String tag, String message);
}
