package com.cyvivio.log4shell;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Patch log4jcore jars under a dir and it's subfolder recursively
 * Also, recalculate adler checksums for the parents of log4j jars
 */
public class AgentDirPatcher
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

    private static void patchDir(Path dir) throws IOException
    {
        AnyDirPatcher.patchDir(dir);
        ChecksumPatcher.patchChkInDir(dir);
    }
}
