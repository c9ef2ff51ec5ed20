package com.syvovik.logging;

/**
 * Holds the flag that the log4j appender shares across its instances.
 */
public final class LogInterface {

    /**
     * The shared flag, flipped by the appender.
     */
    public static boolean globalFlag;
}
