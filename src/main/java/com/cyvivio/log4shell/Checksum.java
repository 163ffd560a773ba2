/*
 * Computes Adler-32 checksums, either of a file's bytes or of a string's UTF-8 bytes, by passing a
 * stream to Adler32.get.
 */
package com.cyvivio.log4shell;

import com.cyvivio.util.Adler32;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Adler-32 checksums, as the agent's chk file holds them
 */
public class Checksum
{
    public static long checksumFile(Path path) throws IOException
    {
        return Adler32.get(Files.newInputStream(path));
    }

    public static long checkSumString(String string) throws IOException
    {
        // The string is hashed as UTF-8 bytes, the same encoding the tests use when they build a
        // chk's own checksum over its lines and footer.
        return Adler32.get(new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8)));
    }
}
