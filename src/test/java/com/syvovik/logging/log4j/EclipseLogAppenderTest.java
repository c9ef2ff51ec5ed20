package com.syvovik.logging.log4j;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.log4j.*;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.*;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs the appender in Equinox and reads the Eclipse log back.
 */
public class EclipseLogAppenderTest {

    /**
     * The Eclipse log file.
     */
    private static Path logFile;

    /**
     * Boots Equinox and starts the bundles; log4j.properties then makes the appender in the plug-in.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Path dir = Files.createTempDirectory( "equinox" );
        logFile = dir.resolve( ".log" );
        Framework framework = new EquinoxFactory().newFramework(
                Map.of( "org.osgi.framework.storage", dir.toString(), "osgi.logfile", logFile.toString(),
                        "org.osgi.framework.bootdelegation", "org.apache.log4j,org.apache.log4j.*",
                        "org.osgi.framework.bundle.parent", "app" ) );
        framework.start();
        BundleContext context = framework.getBundleContext();
        for ( String path : System.getProperty( "java.class.path" ).split( File.pathSeparator ) ) {
            if ( !path.contains( "org.eclipse.osgi-" ) ) {
                context.installBundle( "reference:file:" + path );
            }
        }
        for ( Bundle bundle : context.getBundles() ) {
            bundle.start( Bundle.START_ACTIVATION_POLICY );
        }
        Bundle plugin = context.getBundle( "reference:file:" + new File( "target/classes" ).getAbsolutePath() );
        Thread.currentThread().setContextClassLoader( plugin.adapt( BundleWiring.class ).getClassLoader() );
    }

    /**
     * @return whether the log holds this entry of the plug-in
     */
    private static boolean written( int severity, String message ) throws Exception {
        return Files.readString( logFile ).matches( "(?s).*!ENTRY com.syvovik.logging " + severity + " 0 [^\n]*\n!MESSAGE "
                + message + "\n.*" );
    }

    /**
     * Each event becomes an entry with its severity, message and exception.
     */
    @Test
    public void writesEventsToEclipseLog() throws Exception {
        Logger logger = Logger.getRootLogger();
        logger.trace( "job" );
        logger.debug( "job" );
        logger.info( "job" );
        logger.warn( "job" );
        logger.error( "job", new IllegalStateException( "broken" ) );
        logger.fatal( "job" );
        assertTrue( written( 1, "TRACE job" ) && written( 1, "DEBUG job" ) && written( 1, "INFO job" )
                && written( 2, "WARN job" )
                && written( 4, "ERROR job\n!STACK 0\njava.lang.IllegalStateException: broken" ) && written( 4, "FATAL job" ) );
    }

    /**
     * With the threshold at WARN, events below it are not written, and those at or above it are.
     */
    @Test
    public void writesEventsFromThreshold() throws Exception {
        Logger logger = Logger.getRootLogger();
        AppenderSkeleton appender = (AppenderSkeleton) logger.getAppender( "eclipse" );
        appender.setThreshold( Level.WARN );
        logger.info( "threshold" );
        logger.warn( "threshold" );
        logger.error( "threshold" );
        logger.fatal( "threshold" );
        appender.setThreshold( null );
        assertFalse( written( 1, "INFO threshold" ) );
        assertTrue( written( 2, "WARN threshold" ) && written( 4, "ERROR threshold" ) && written( 4, "FATAL threshold" ) );
    }
}
