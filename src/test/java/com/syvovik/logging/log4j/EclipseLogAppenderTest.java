package com.syvovik.logging.log4j;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs the appender in Equinox with the Eclipse runtime, and reads the Eclipse log file back.
 */
public class EclipseLogAppenderTest {

    /**
     * The Eclipse log file that the framework writes.
     */
    private static Path logFile;

    /**
     * Boots Equinox, starts the bundles on the class path and points log4j at the plug-in's appender.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Path dir = Files.createTempDirectory( "equinox" );
        logFile = dir.resolve( ".log" );
        Framework framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework(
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
        Properties properties = new Properties();
        properties.load( new StringReader( "log4j.rootLogger=DEBUG, eclipse\nlog4j.appender.eclipse="
                + EclipseLogAppender.class.getName() + "\nlog4j.appender.eclipse.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.eclipse.layout.ConversionPattern=%p %m" ) );
        PropertyConfigurator.configure( properties );
    }

    /**
     * @return whether the Eclipse log holds an entry of the plug-in with this severity, code 0 and message
     */
    private static boolean written( int severity, String message ) throws Exception {
        return Files.readString( logFile ).matches( "(?s).*!ENTRY com\\.syvovik\\.logging " + severity + " 0 [^\n]*\n!MESSAGE "
                + message + "\n.*" );
    }

    /**
     * Each log4j event becomes an Eclipse log entry of the plug-in, with its severity, message and exception.
     */
    @Test
    public void writesEventsToEclipseLog() throws Exception {
        Logger logger = Logger.getLogger( "job" );
        logger.debug( "job" );
        logger.info( "job" );
        logger.warn( "job" );
        logger.error( "job", new IllegalStateException( "broken" ) );
        logger.fatal( "job" );
        assertTrue( written( 1, "DEBUG job" ) && written( 1, "INFO job" ) && written( 2, "WARN job" )
                && written( 4, "ERROR job\n!STACK 0\njava.lang.IllegalStateException: broken" ) && written( 4, "FATAL job" ) );
    }
}
