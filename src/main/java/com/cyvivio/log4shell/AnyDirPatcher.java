/*
 * Walks a directory tree, the directory itself included, and picks out log4j-core 2.x jars with
 * Log4JCoreFilePatcher.needToFixLog4j. Each one is then stripped through
 * patchLog4jJarIfNotPatched.
 */
package com.cyvivio.log4shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Recursively patch all log4j jars under a given dir
 */
public class AnyDirPatcher
{
    public static void main(String[] args) throws Exception
    {
        if (1 != args.length)
        {
            Usage.usage();
            return;
        }
        patchDir(Paths.get(args[0]));
    }

    public static void patchDir(Path dir) throws IOException
    {
        Files.walk(dir)
                .filter(Log4JCoreFilePatcher::needToFixLog4j)
                .forEach(AnyDirPatcher::handleLog4JJar)
        ;
    }

    /**
     * Catches IOExceptions for each jar separately, so one jar that can't be written is reported
     * on stderr and the walk goes on to the rest.
     */
    private static void handleLog4JJar(Path path)
    {
        try
        {
            Log4JCoreFilePatcher.patchLog4jJarIfNotPatched(path);
        }
        catch (IOException e)
        {
            System.err.println("Can't patch " + path + ": " + e.getMessage());
        }
    }
}
