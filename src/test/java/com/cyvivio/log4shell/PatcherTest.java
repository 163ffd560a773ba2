/*
 * Tests the patcher entry points, AgentDirPatcher, AnyDirPatcher, ChecksumPatcher and
 * CyvivioJavaDirPatcher, by calling their main methods. Each test builds jars and chk files in a
 * temporary folder with TestAgent, runs one patcher, and then inspects jar entries, chk lines and
 * printed output. Adler32.checkMainJar serves as the judge of whether a patched agent still
 * verifies.
 */
package com.cyvivio.log4shell;

import com.cyvivio.log4shell.gen.BuildConfig;
import com.cyvivio.util.Adler32;
import com.cyvivio.util.TestAgent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import static com.cyvivio.log4shell.Log4JCoreFilePatcher.JNDILOOKUP_CLASS_FILE;
import static org.junit.Assert.*;

public class PatcherTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static boolean hasEntry(Path jar, String entry) throws IOException
    {
        // The jar is closed before returning, so later reads or rewrites of the same file see a
        // closed archive.
        try (JarFile jarFile = new JarFile(jar.toFile()))
        {
            return null != jarFile.getEntry(entry);
        }
    }

    /** What a main prints to System.out and System.err */
    private static String output(ThrowingRunnable main) throws Throwable
    {
        // The original streams are kept so the finally block can restore them even when main
        // throws, leaving later tests printing normally.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams write into one buffer, so a caller can search for a message without knowing
        // which stream printed it.
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Throwable
    {
        // With no argument, the patcher prints its usage, which names the jar to run.
        assertTrue(output(() -> AgentDirPatcher.main(new String[0])).contains("java -jar " + BuildConfig.JAR_NAME));
    }

    @Test
    public void agentDirPatcherPatchesJarAndChk() throws Throwable
    {
        Path dir = tmp.getRoot().toPath();
        Path main = TestAgent.create(dir);
        Path log4j = dir.resolve(TestAgent.LOG4J);
        Path chk = dir.resolve(TestAgent.CHK);
        List<String> before = Files.readAllLines(chk);

        AgentDirPatcher.main(new String[]{dir.toString()});

        assertFalse(hasEntry(log4j, JNDILOOKUP_CLASS_FILE));
        assertTrue(hasEntry(log4j, TestAgent.LOG4J_OTHER_CLASS));
        List<String> after = Files.readAllLines(chk);
        // The chk built by TestAgent.create has six lines: main, log4j, other, "---", "chk;<sum>",
        // and the footer. Index 1 is the log4j line, which must now carry the checksum of the
        // patched jar.
        assertEquals(TestAgent.LOG4J + ";" + Adler32.get(Files.newInputStream(log4j)), after.get(1));
        assertEquals(before.subList(0, 1), after.subList(0, 1));
        assertEquals(before.subList(2, 4), after.subList(2, 4));
        assertTrue(after.get(5).startsWith(TestAgent.FOOTER + ". Patched by"));
        // checkMainJar returns the footer line, so this shows the rewritten chk, with its new
        // footer and self-checksum, verifies as a whole.
        assertEquals(after.get(5), Adler32.checkMainJar(main.toString(), true, 0, ""));
        assertEquals(after.get(5), TestAgent.checkIntegrity(dir));
    }

    @Test
    public void anyDirPatcherPatchesEveryLog4jCoreJarAndReportsPatchedOnes() throws Throwable
    {
        Path dir = tmp.getRoot().toPath();
        // The two log4j-core jars sit at depth zero and two, so the search must recurse. The
        // log4j-api jar also holds a JndiLookup entry but must be left alone.
        Path top = dir.resolve("log4j-core-2.1.jar");
        Path deep = dir.resolve("a/b/log4j-core-2.17.0.jar");
        Path api = dir.resolve("a/log4j-api-2.1.jar");
        for (Path jar : Arrays.asList(top, deep, api))
        {
            TestAgent.jar(jar, null, JNDILOOKUP_CLASS_FILE);
        }
        // The api jar's bytes are kept to prove it stays identical byte for byte.
        byte[] apiBytes = Files.readAllBytes(api);

        AnyDirPatcher.main(new String[]{dir.toString()});

        assertFalse(hasEntry(top, JNDILOOKUP_CLASS_FILE));
        assertFalse(hasEntry(deep, JNDILOOKUP_CLASS_FILE));
        assertArrayEquals(apiBytes, Files.readAllBytes(api));
        // A second run over the same folder must recognise both core jars as patched.
        String again = output(() -> AnyDirPatcher.main(new String[]{dir.toString()}));
        assertTrue(again, again.contains(top + " appears to be already patched"));
        assertTrue(again, again.contains(deep + " appears to be already patched"));
    }

    @Test
    public void checksumPatcherRewritesOnlyTheChk() throws Exception
    {
        Path dir = tmp.getRoot().toPath();
        Path main = TestAgent.create(dir);
        Path log4j = dir.resolve(TestAgent.LOG4J);
        // Rewriting the log4j jar with an extra entry changes its checksum, so the chk no longer
        // matches.
        TestAgent.jar(log4j, null, JNDILOOKUP_CLASS_FILE, "org/acme/Changed.class");
        assertThrows(Exception.class, () -> Adler32.checkMainJar(main.toString(), true, 0, ""));

        ChecksumPatcher.main(new String[]{dir.toString()});

        // JndiLookup is still present: this patcher rewrites only the chk.
        assertTrue(hasEntry(log4j, JNDILOOKUP_CLASS_FILE));
        Adler32.checkMainJar(main.toString(), true, 0, "");
    }

    @Test
    public void checksumPatcherFailsWithoutChkOrDashes() throws Exception
    {
        String[] args = {tmp.getRoot().toString()};
        assertTrue(assertThrows(IOException.class, () -> ChecksumPatcher.main(args)).getMessage().startsWith("Can't find *.chk"));
        // This chk has no "---" line, so the patcher finds a chk but fails while reading it.
        Files.write(tmp.getRoot().toPath().resolve("a.chk"), Arrays.asList(TestAgent.OTHER + ";1", "chk;1", "footer"));
        assertTrue(assertThrows(IOException.class, () -> ChecksumPatcher.main(args)).getMessage().endsWith("Can't find --- line"));
    }

    @Test
    public void javaDirPatcherPatchesEachAgentPastOneWithoutChk() throws Exception
    {
        Path java = tmp.getRoot().toPath();
        // This jar lies outside any agent folder and has no chk beside it, yet it must still be
        // patched.
        TestAgent.jar(java.resolve("jre/lib/log4j-core-2.8.2.jar"), null, JNDILOOKUP_CLASS_FILE);
        List<Path> mains = Arrays.asList(TestAgent.create(java.resolve("agent1")), TestAgent.create(java.resolve("agent2")));

        CyvivioJavaDirPatcher.main(new String[]{java.toString()});

        assertFalse(hasEntry(java.resolve("jre/lib/log4j-core-2.8.2.jar"), JNDILOOKUP_CLASS_FILE));
        for (Path main : mains)
        {
            assertFalse(hasEntry(main.resolveSibling(TestAgent.LOG4J), JNDILOOKUP_CLASS_FILE));
            // Every agent's chk must verify after its log4j jar was changed.
            Adler32.checkMainJar(main.toString(), true, 0, "");
        }
    }

    @Test
    public void dryRunChangesNoFile() throws Exception
    {
        // The output file is kept outside the agent folder so it cannot count as one of the
        // agent's files.
        Path dir = tmp.newFolder().toPath();
        Path output = tmp.newFile().toPath();
        TestAgent.create(dir);
        byte[] jar = Files.readAllBytes(dir.resolve(TestAgent.LOG4J));
        byte[] chk = Files.readAllBytes(dir.resolve(TestAgent.CHK));
        // A child JVM with the same class path is used because the standard API cannot change the
        // running JVM's environment, and dry run is switched on through an environment variable.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AgentDirPatcher.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().put("LOG4JPATCHER_DRYRUN", "1");

        // A zero exit code shows the dry run completed rather than failing early.
        assertEquals(0, builder.start().waitFor());

        assertTrue(new String(Files.readAllBytes(output)).contains("DRY RUN: "));
        assertArrayEquals(jar, Files.readAllBytes(dir.resolve(TestAgent.LOG4J)));
        assertArrayEquals(chk, Files.readAllBytes(dir.resolve(TestAgent.CHK)));
    }
}
