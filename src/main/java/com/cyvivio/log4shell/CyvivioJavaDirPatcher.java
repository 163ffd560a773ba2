/*
 * Patches every log4j-core 2.x jar anywhere under a Java folder, then rewrites the .chk file of
 * each immediate subfolder with ChecksumPatcher. Jar patching must finish first, because the .chk
 * rewrite recomputes checksums from the jars as they are on disk. A subfolder with no .chk file,
 * or with a malformed one, is reported on stderr and skipped.
 */
package com.cyvivio.log4shell;

import com.cyvivio.log4shell.gen.BuildConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A shortcut to patch the entire Java folder from Galaxy
 */
public class CyvivioJavaDirPatcher
{
    public static void main(String[] args) throws Exception
    {
        if (1 != args.length)
        {
            usage();
            return;
        }
        patchDir(Paths.get(args[0]));
    }

    private static void patchDir(Path dir) throws IOException
    {
        System.out.println("Pacthing all the affected log4j jars under " + dir + " dir and subfolders recusrively");
        AnyDirPatcher.patchDir(dir);
        System.out.println("Updating relevant checksums");
        // Only the direct children of dir are visited; neither dir itself nor any deeper folder is
        // searched for a .chk file.
        try (Stream<Path> subDirs = Files.list(dir))
        {
            subDirs
                    .filter(d -> d.toFile().isDirectory())
                    .forEach(d -> {
                        try
                        {
                            ChecksumPatcher.patchChkInDir(d);
                        }
                        catch (IOException e)
                        {
                            System.err.println("Can't patch " + d + ": " + e.getMessage());
                        }
                    })
            ;
        }
    }

    /**
     * This command runs the class by name with -cp and takes the whole Java folder, rather than a
     * single agent folder.
     */
    public static void usage()
    {
        System.err.println("Patch log4j-core-[2.x].jar in the Galaxy java folder and update agent's signature. block CVE: https://en.wikipedia.org/wiki/Log4Shell");
        System.err.println("java -cp log4jpatcher-" + BuildConfig.VERSION + ".jar com.cyvivio.log4shell.CyvivioJavaDirPatcher <path to the Java folder>");
        System.err.println("Typical usage:");
        System.err.println("C:\\ProgramData\\AcmePlusData\\jre\\x64\\jre8\\bin\\java.exe -cp log4jpatcher-" + BuildConfig.VERSION + ".jar com.cyvivio.log4shell.CyvivioJavaDirPatcher \"C:\\Program Files\\Acme\\AcmePlus\\bin\\java\"");
    }
}
