/*
 * Removes the JndiLookup class entry from a log4j-core jar in place by opening the jar as a zip
 * file system. A missing entry is reported as already patched.
 */
package com.cyvivio.log4shell;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Deletes JndiLookup.class from all the log4j-core-2.* jars it finds
 */
public class Log4JCoreFilePatcher
{
    public static final String JNDILOOKUP_CLASS_FILE = "org/apache/logging/log4j/core/lookup/JndiLookup.class";

    public static void patchLog4jJarIfNotPatched(Path log4jJarPath) throws IOException
    {
        try
        {
            patchLog4jJar(log4jJarPath);
        }
        catch (NoSuchFileException e)
        {
            System.out.println(log4jJarPath + " appears to be already patched: " + JNDILOOKUP_CLASS_FILE + " is not present");
        }
    }

    /**
     * Example: log4j-core-2.14.1.jar passes, while log4j-api-2.14.1.jar and a directory named
     * log4j-core-2.x.jar do not. A root path has no file name and is rejected first.
     */
    public static boolean needToFixLog4j(Path path)
    {
        if (null == path.getFileName()) return false;
        String fullName = path.getFileName().toString();
        if (!fullName.endsWith(".jar")) return false;
        if (!path.toFile().isFile()) return false;
        return fullName.startsWith("log4j-core-2.");
    }

    public static void patchLog4jJar(Path jar) throws IOException
    {
        System.out.println("Patching jar: " + jar);
        // Closing the zip file system writes the deletion back into the jar file.
        try (FileSystem zipfs = FileSystems.newFileSystem(jar, null))
        {
            // A dry run only reports whether the entry exists, so it never throws
            // NoSuchFileException.
            if (Configuration.isDryRun())
            {
                System.out.println("DRYRUN: JndiLookup.class exists: " + Files.exists(zipfs.getPath(JNDILOOKUP_CLASS_FILE)));
            }
            else
            {
                Files.delete(zipfs.getPath(JNDILOOKUP_CLASS_FILE));
            }
            System.out.println("Patched jar: " + jar);
        }
    }
}
