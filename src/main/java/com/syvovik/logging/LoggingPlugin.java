package com.syvovik.logging;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator.
 */
public final class LoggingPlugin extends Plugin {

    /**
     * The shared instance.
     */
    private static LoggingPlugin plugin;

    /**
     * Keeps the shared instance.
     */
    @Override
    public void start( BundleContext context ) throws Exception {
        super.start( context );
        plugin = this;
    }

    /**
     * Drops the shared instance.
     */
    @Override
    public void stop( BundleContext context ) throws Exception {
        plugin = null;
        super.stop( context );
    }

    /**
     * @return the shared instance, null when the plug-in is not started
     */
    public static LoggingPlugin getDefault() {
        return plugin;
    }
}
