/*
 * Tests Adler32.checkMainJar and checkIntegrityFile against an agent folder that TestAgent.create
 * rebuilds before each test. Each test alters a jar or the chk and expects either the footer line
 * back or an IntegrityCheckFailedExeption whose message holds a given fragment.
 */
package com.cyvivio.util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.cyvivio.util.TestAgent.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

public class Adler32Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path dir;
    private Path main;
    private Path chk;

    @Before
    public void createAgent() throws Exception {
        dir = tmp.getRoot().toPath();
        main = create(dir);
        chk = dir.resolve(CHK);
    }

    private String check(boolean verifyManifest) throws Exception {
        // A prefix length of 0 and an empty replacement leave chk paths as written, relative to
        // the main jar's folder.
        return Adler32.checkMainJar(main.toString(), verifyManifest, 0, "");
    }

    private static void assertFails(String message, ThrowingRunnable check) {
        String actual = assertThrows(IntegrityCheckFailedExeption.class, check).getMessage();
        // The actual message is passed as the assertion text, so a mismatch shows what was thrown.
        assertTrue(actual, actual.contains(message));
    }

    @Test
    public void checkMainJarFailsOnChangedJarButNotOnAxis() throws Exception {
        assertEquals(FOOTER, check(true));
        // An axis-1.4 jar is listed in the chk and then rewritten, yet the check still passes, so
        // that entry may differ.
        jar(dir.resolve("lib/axis-1.4.jar"), null, "a");
        TestAgent.chk(chk, MAIN, LOG4J, OTHER, "lib/axis-1.4.jar");
        jar(dir.resolve("lib/axis-1.4.jar"), null, "b");
        assertEquals(FOOTER, check(true));
        jar(dir.resolve(OTHER), null, "changed");
        // A changed other.jar fails even with manifest checking off.
        assertFails("other.jar Was Modified", () -> check(false));
    }

    @Test
    public void checkMainJarFailsOnEditedChk() throws Exception {
        List<String> lines = Files.readAllLines(chk);
        // Index 5 is the footer. Editing it breaks the checksum over lines and footer stored at
        // index 4.
        lines.set(5, FOOTER + " (edited)");
        Files.write(chk, lines);
        assertFails("The Check File itself was modified", () -> check(false));
    }

    @Test
    public void checkMainJarWantsEveryClassPathEntryInChk() throws Exception {
        // Without other.jar in the chk the check passes, unless the manifest is verified, since
        // the main jar's Class-Path names other.jar.
        TestAgent.chk(chk, MAIN, LOG4J);
        assertEquals(FOOTER, check(false));
        assertFails("Manifest file " + OTHER + " does not exists in chk file", () -> check(true));
    }

    @Test
    public void checkMainJarRejectsMalformedChk() throws Exception {
        // Each pair is a chk body and a fragment of the expected error, covering parse failures
        // before and after "---".
        String[][] cases = {
                {OTHER, "missing ';'"},
                {OTHER + ";x", "expected a number after ';'"},
                {"---", "expected a line after '---'"},
                {"---\nchk", "missing ';' in the line after '---'"},
                {"---\nchk;x", "expected a number after ';' in the line after '---'"},
                {"---\nchk;1", "expected 2 lines after '---'"}};
        for (String[] c : cases) {
            Files.write(chk, c[0].getBytes(UTF_8));
            assertFails(c[1], () -> check(false));
        }
    }

    @Test
    public void checkMainJarReadsEntryWithColonThroughPrefix() throws Exception {
        // The entry path holds a drive-style colon. The chk's own checksum is rebuilt over this
        // one line plus the footer.
        String line = "C:/agent/" + OTHER + ";" + Adler32.get(Files.newInputStream(dir.resolve(OTHER)));
        long adler = Adler32.get(new ByteArrayInputStream((line + FOOTER).getBytes(UTF_8)));
        Files.write(chk, Arrays.asList(line, "---", "chk;" + adler, FOOTER));
        // The prefix length is 8, and the agent folder is passed in, so this path must resolve to
        // the real other.jar for the check to return the footer.
        assertEquals(FOOTER, Adler32.checkMainJar(main.toString(), false, "C:/agent".length(), dir.toString()));
    }

    @Test
    public void checkIntegrityFileChecksArchiveLibs() throws Exception {
        assertEquals(FOOTER, checkIntegrity(dir));
        List<String> lines = Files.readAllLines(chk);
        // Index 4 is "chk;<sum>". Setting it to 1 breaks the self-check in the archive path too.
        lines.set(4, "chk;1");
        Files.write(chk, lines);
        assertFails("The Check File itself was modified", () -> checkIntegrity(dir));
        TestAgent.chk(chk, MAIN, LOG4J, OTHER);
        jar(dir.resolve(OTHER), null, "changed");
        // Checks through the archive name the changed file as a resource.
        assertFails("Resource other.jar Was Modified", () -> checkIntegrity(dir));
    }
}
