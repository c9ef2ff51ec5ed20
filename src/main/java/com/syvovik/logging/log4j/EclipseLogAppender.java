package com.syvovik.logging.log4j;

import com.syvovik.logging.LogInterface;
import com.syvovik.logging.LoggingPlugin;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A Log4j appender that logs Log4j events into the Eclipse log.
 */

public final class EclipseLogAppender extends AppenderSkeleton {

    /**
     * LoggingPlugin.getDefault() must be non-null when the appender is created, or construction
     * fails with a NullPointerException.
     */
    private final ILog eclipseLog = LoggingPlugin.getDefault().getLog();
    private final String bundleSymbolicName = LoggingPlugin.getDefault().getBundle().getSymbolicName();
    public static boolean appenderFlag;

    /**
     * Instantiates a new Eclipse logging appender for Log4j
     */
    public EclipseLogAppender() {
        super();
        
        // flips the shared flag in LogInterface when this class's flag is set
    	if ( appenderFlag ) {
        	LogInterface.globalFlag = !LogInterface.globalFlag;
        }
    }

    /**
     * Writes the event to the Eclipse log if it passes the threshold.
     *
     * @param event
     *            the event to be logged
     */
    @Override
    protected void append( LoggingEvent event ) {
        boolean flag = appenderFlag;
		try {
	        if (isAsSevereAsThreshold(event.getLevel())) {
	            // Entries carry this bundle's symbolic name and code 0, not the logging caller's.
	            // The layout is used without a null check.
	            Status status = new Status( toEclipseSeverity(event.getLevel()), bundleSymbolicName, 0,
	                    getLayout().format( event ), getThrowable( event ) );
	            eclipseLog.log( status );
	        }
	        if ( LogInterface.globalFlag ) {
	            appenderFlag = !flag;
	        }
		} catch (IllegalArgumentException e) {
			throw e;
		}
    }

    /**
     * Extracts the throwable from the logging event.
     *
     * @param event
     *            the event to be logged
     * @return the throwable of the event, null if there is no
     *         exception.
     */
    private Throwable getThrowable( LoggingEvent event ) {
        if (event.getThrowableInformation() == null) {
            return null;
        }
        return event.getThrowableInformation().getThrowable();
    }

    /**
     * Translates a log4j event level to an Eclipse status level.
     *
     * @param level
     *            the log4j level
     * @return an equivalent status level
     */
    private int toEclipseSeverity( Priority level ) {
        switch ( level.toInt() ) {
            // IStatus has no trace or debug severity, so TRACE and DEBUG are written as INFO.
            case Level.TRACE_INT:
            case Priority.DEBUG_INT:
                return IStatus.INFO;
            case Priority.INFO_INT:
                return IStatus.INFO;
            case Priority.WARN_INT:
                return IStatus.WARNING;
            case Priority.ERROR_INT:
            // FATAL shares ERROR because Eclipse has no higher severity.
            case Priority.FATAL_INT:
                return IStatus.ERROR;
            // Any other level ends up here, so append throws
            // IllegalArgumentException for it instead of logging.
            default:
                throw new IllegalArgumentException( level.toString() );
        }
    }
    
    
    /**
     * The Eclipse log is not owned here, so nothing is released.
     */
    @Override
    public void close() {
    }

    /**
     * Returning true tells Log4j this appender needs a layout.
     */
    @Override
    public boolean requiresLayout() {
        return true;
    }

}
