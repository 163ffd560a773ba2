package com.cyvivio.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Test data: an agent folder with its jars and the chk file that Adler32 checks them against
 */
public class TestAgent {
    public static final String MAIN = "WebService.jar";
    public static final String CHK = "WebService.chk";
    public static final String LOG4J = "lib/log4j-core-2.8.2.jar";
    public static final String LOG4J_OTHER_CLASS = "org/apache/logging/log4j/core/Logger.class";
    public static final String OTHER = "lib/other.jar";
    public static final String FOOTER = "Built for a test";

    /** Writes the agent folder: its main jar, whose Class-Path names the two lib jars, and a chk over all three */
    public static Path create(Path dir) throws IOException {
        Path main = dir.resolve(MAIN);
        jar(main, LOG4J + " " + OTHER, "com/acme/Main.class");
        jar(dir.resolve(LOG4J), null, "org/apache/logging/log4j/core/lookup/JndiLookup.class", LOG4J_OTHER_CLASS);
        jar(dir.resolve(OTHER), null, "com/acme/Other.class");
        chk(dir.resolve(CHK), MAIN, LOG4J, OTHER);
        return main;
    }

    public static void jar(Path path, String classPath, String... entries) throws IOException {
        Files.createDirectories(path.getParent());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (null != classPath) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path), manifest)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(entry.getBytes(UTF_8));
            }
        }
    }

    /** Writes a chk over files beside it: their lines, "---", the checksum of those lines and the footer, the footer */
    public static void chk(Path chk, String... files) throws IOException {
        StringBuilder lines = new StringBuilder();
        StringBuilder all = new StringBuilder();
        for (String file : files) {
            String line = file + ";" + Adler32.get(Files.newInputStream(chk.resolveSibling(file)));
            lines.append(line).append('\n');
            all.append(line);
        }
        all.append(FOOTER);
        long adler = Adler32.get(new ByteArrayInputStream(all.toString().getBytes(UTF_8)));
        Files.write(chk, (lines + "---\nchk;" + adler + "\n" + FOOTER + "\n").getBytes(UTF_8));
    }

    /** Packs the agent's three jars into WEB-INF/lib of a new archive and checks its chk against it through a jar: URL */
    public static String checkIntegrity(Path dir) throws Exception {
        Path war = Files.createTempFile(dir, "agent", ".war");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(war))) {
            for (String file : new String[]{MAIN, LOG4J, OTHER}) {
                out.putNextEntry(new JarEntry("WEB-INF/lib/" + dir.resolve(file).getFileName()));
                Files.copy(dir.resolve(file), out);
            }
        }
        try (InputStream chk = Files.newInputStream(dir.resolve(CHK))) {
            return Adler32.checkIntegrityFile(chk, new InputStreamFinder(new URL("jar:" + war.toUri() + "!/")));
        }
    }
}
