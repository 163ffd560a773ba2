package com.cyvivio.log4shell;

/**
 * Simple configuration support based on environment variables
 */
public class Configuration
{
    public static boolean isDryRun()
    {
        return null != System.getenv("LOG4JPATCHER_DRYRUN");
    }
}
