/*
 * Rewrites the .chk file of one directory after its log4j-core jars change. The recorded values
 * for those jars are recomputed with Checksum.checksumFile, then the "chk;" total and the footer
 * after "---" are rebuilt, so the file verifies again in Adler32. patchChkInDir chains findChk and
 * patchChk, and dry-run mode computes and prints but writes nothing.
 */
package com.cyvivio.log4shell;

import com.cyvivio.log4shell.gen.BuildConfig;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Recalculate the checksums in the .chk file of a given dir (the parent of the jars to be patched)
 */
public class ChecksumPatcher
{
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException
    {
        if (1 != args.length)
        {
            Usage.usage();
            return;
        }
        patchChkInDir(Paths.get(args[0]));
    }

    public static void patchChkInDir(Path dir) throws IOException
    {
        patchChk(findChk(dir));
    }

    /**
     * Looks only at the directory's own entries, not its subfolders, and takes the first name
     * ending in .chk. If there are several, which one wins depends on the listing order.
     */
    public static Path findChk(Path dir) throws IOException
    {
        Optional<Path> optionalChk;
        try (Stream<Path> files = Files.list(dir))
        {
            optionalChk = files.filter(path -> path.toString().endsWith(".chk")).findFirst();
        }
        if (!optionalChk.isPresent())
        {
            throw new IOException("Can't find *.chk in the " + dir);
        }
        Path chk = optionalChk.get();
        System.out.println("Detected: " + chk);
        return chk;
    }

    public static void patchChk(Path chk) throws IOException
    {
        System.out.println("Patching " + chk);
        List<String> lines = Files.readAllLines(chk);
        int lineCnt = 0;
        // On break, lineCnt holds the index of "---", and the rewrite below uses that index as the
        // count of entry lines.
        for (; lineCnt < lines.size(); lineCnt++)
        {
            String line = lines.get(lineCnt);
            if (line.equals("---"))
            {
                break;
            }
            if (needToFixLog4j(line))
            {
                // Need to recalculate checksum of log4j-core-2...
                String log4jJarPathToken = line.split(";")[0];
                // Entries are relative to the .chk file's folder: for /app/ws/x.chk, the entry
                // lib/log4j-core-2.8.2.jar reads /app/ws/lib/log4j-core-2.8.2.jar.
                Path log4jJarPath = Paths.get(chk.getParent().toString(), log4jJarPathToken);
                String newCheckSumLine = log4jJarPathToken + ";" + Checksum.checksumFile(log4jJarPath);
                lines.set(lineCnt, newCheckSumLine);
                System.out.println("Replacing checksum: " + line + " by " + newCheckSumLine);
            }
        }
        // Now, re-calculate all the cumulative checksum
        if (lineCnt >= lines.size() || !lines.get(lineCnt).equals("---"))
        {
            throw new IOException("Malformed chk file " + chk + ". Can't find --- line");
        }

        if (!Configuration.isDryRun())
        {
            // The footer is the line two below "---", past the old chk line, with a patch note
            // appended, so patching a second time appends a second note.
            String footer = lines.get(lineCnt + 2) + ". Patched by Acme Log4J Patcher " + BuildConfig.VERSION + " on " + SIMPLE_DATE_FORMAT.format(new Date());
            try (BufferedWriter checksumWriter = new BufferedWriter(new FileWriter(chk.toString())))
            {
                // sb joins the entry lines with no separator and ends with the new footer, e.g.
                // "lib/a.jar;5lib/b.jar;7footer". This is the same text Adler32 checksums when it
                // checks the total.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < lineCnt; i++)
                {
                    String line = lines.get(i);
                    sb.append(line);
                    writeLine(checksumWriter, line);
                }
                sb.append(footer);
                writeLine(checksumWriter, "---");
                writeLine(checksumWriter, "chk;" + Checksum.checkSumString(sb.toString()));
                writeLine(checksumWriter, footer);
            }
        }
        else
        {
            System.out.println("DRY RUN: " + chk + " won't be changed");
        }

        System.out.println("Patched chk: " + chk);
    }

    private static boolean needToFixLog4j(String line)
    {
        // Matches only entries recorded under lib/, e.g. "lib/log4j-core-2.8.2.jar;123", and not a
        // jar path in any other folder.
        return line.startsWith("lib/log4j-core-2.");
    }

    private static void writeLine(BufferedWriter writer, String line) throws IOException
    {
        writer.write(line);
        writer.newLine();
    }
}
