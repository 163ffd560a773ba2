/*
 * Computes Adler-32 checksums and verifies .chk files built from them. A .chk file holds
 * "path;value" lines, then "---", then "chk;total", then one footer line. The total is the
 * checksum of all the "path;value" texts joined with no separator, plus the footer.
 * checkIntegrityFile and checkMainJar parse this into a name-to-value map and an ordered name
 * list, then an overload of verifyAdlerFileContent compares each file and the total, collecting
 * messages in an errors builder that decides the result.
 */
package com.cyvivio.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CheckedInputStream;

public class Adler32 {
    /**
     * Reads in 128-byte chunks only to feed the checksum, and closing the CheckedInputStream also
     * closes the caller's stream. An empty stream gives 1, the Adler-32 start value.
     */
    public static long get(InputStream is) throws IOException {
        try (CheckedInputStream cis = new CheckedInputStream(new BufferedInputStream(is), new java.util.zip.Adler32()))
        {
            byte[] tempBuf = new byte[128];
            while (cis.read(tempBuf) >= 0) {
            }
            return cis.getChecksum().getValue();
        }
    }
    private static final Logger logger = new Logger();
	/**
	 * Stops at the first "---": the second field of the next line is the expected total, and the
	 * line after that is the footer, which is returned on success. With no "---", the total stays
	 * 0 and the footer stays empty. A malformed entry line throws an unchecked exception here, not
	 * IntegrityCheckFailedExeption.
	 */
	public static String checkIntegrityFile(InputStream checkInputStream,InputStreamFinder inputStreamFinder) throws IOException, IntegrityCheckFailedExeption
	{
		Map<String, Long> adlers = new HashMap<String, Long>();
		List<String> files = new ArrayList<String>();
		StringBuilder moreLine = new StringBuilder();
		StringBuilder errors = new StringBuilder();

		String line;
		long adler = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(checkInputStream,"utf-8"))) {
			while ((line = reader.readLine()) != null) {

				if ("---".equals(line)) {
					String l = reader.readLine();
					adler = Long.parseLong(l.split(";")[1]);
					moreLine.append(reader.readLine());
					break;
				} else {
					String[] parts = line.split(";");
					adlers.put(parts[0], Long.parseLong(parts[1]));
					files.add(parts[0]);
				}

			}

			if (verifyAdlerFileContent(files, adlers, adler, moreLine, errors,
					inputStreamFinder)) {
				return moreLine.toString();
			} else {
				throw new IntegrityCheckFailedExeption(errors.toString());
			}
		}

	}

	public static String checkMainJar(String jar, boolean verifyManifest,
			int prefixSize, String prefixReplacement)
			throws IOException, IntegrityCheckFailedExeption {

        // Decodes URL-encoded spaces only, so "My%20App/a.jar" becomes "My App/a.jar".
        jar = jar.replaceAll("\\%20"," ");
		logger.debug("Checking integrity of file " + jar);

        File jarFile = new File(jar);
		Map<String, Long> adlers = new HashMap<String, Long>();
		List<String> files = new ArrayList<String>();
		StringBuilder moreLine = new StringBuilder();
		StringBuilder errors = new StringBuilder();

		String line;
		long adler = 0;
		try {
			// The .chk file sits beside the jar with the same base name, so /app/x.jar reads
			// /app/x.chk. A path that doesn't end in .jar is opened unchanged.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(jarFile.getAbsolutePath().replaceFirst(
							"\\.jar$", ".chk")), "utf-8"));
			try {
				while ((line = reader.readLine()) != null) {
					if ("---".equals(line)) {
						String nextLine = reader.readLine();
						if (null == nextLine) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: expected a line after '---'");
						}
						String[] nextLineParts = nextLine.split(";");

						if(nextLineParts.length<2) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: missing ';' in the line after '---'");
						}
						try {
							adler = Long.parseLong(nextLineParts[1]);
						} catch (NumberFormatException e) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: expected a number after ';' in the line after '---'");
						}
						String nextNextLine = reader.readLine();
						if (null == nextNextLine) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: expected 2 lines after '---' bit got only one");
						}
						moreLine.append(nextNextLine);
						break;
					} else {
						String[] parts = line.split(";");
						if(parts.length<2) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: missing ';'");
						}
						try {
							adlers.put(parts[0], Long.parseLong(parts[1]));
							files.add(parts[0]);
						}
						catch (NumberFormatException e) {
							throw new IntegrityCheckFailedExeption("Invalid chk content: expected a number after ';'");
						}
					}

				}
			} finally {
	            reader.close();
			}

			if (verifyAdlerFileContent(jarFile.getParentFile(), files, adlers, adler, moreLine, errors,
					prefixSize, prefixReplacement)) {
				if(verifyManifest)
					return verifyAllManifestFilesFoundInChkFile(jar, adlers, errors, moreLine);
				else
					return moreLine.toString();
			} else {
				throw new IntegrityCheckFailedExeption(errors.toString());
			}
		} finally {
			logger.debug("End checking integrity of file " + jar);
		}

	}

	/**
	 * Each Class-Path token in the manifest, and the jar's own file name, must be an exact key in
	 * the .chk file, so the token "lib/a.jar" does not match "./lib/a.jar". errors is blank on
	 * entry, because the content check passed.
	 */
	private static String verifyAllManifestFilesFoundInChkFile(String jar, Map<String, Long> adlers,
			StringBuilder errors, StringBuilder moreLine)
			throws IOException, IntegrityCheckFailedExeption
	{
		Set<String> jarFiles = new HashSet<String>(JarUtils.getJarClassPath(jar));
		jarFiles.add(new File(jar).getName());
		for(String fileNameFromManifest : jarFiles){
			if(!adlers.keySet().contains(fileNameFromManifest)){
				errors.append("Manifest file ").append(fileNameFromManifest).append(" does not exists in chk file").append("\n");
			}
		}
		if(errors.toString().trim().isEmpty()){
			return moreLine.toString();
		} else{
			throw new IntegrityCheckFailedExeption(errors.toString());
		}
	}

	/**
	 * Files are found by bare name under WEB-INF/lib/ of the finder's archive, so any folders in
	 * the .chk names are ignored. The total is rebuilt from freshly computed values, so any
	 * changed file also fails the total, even one excused by notPatchedJars.
	 */
	private static boolean verifyAdlerFileContent(
			List<String> files,
			Map<String, Long> adlers, long adler, StringBuilder moreLine,
			StringBuilder errors, InputStreamFinder inputStreamFinder)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		long buildTimeValue;
		for (String file : files) {
			String fileName = new File(file).getName();
			logger.debug("Checking resource " + fileName);

				buildTimeValue = get(new BufferedInputStream(inputStreamFinder
						.find(fileName)));

			Long currentValue = adlers.get(file);

			if (buildTimeValue != currentValue) {
				if(notPatchedJars(fileName))
				errors.append("Resource ").append(fileName)
                        .append(" Was Modified, buildTimeValue:")
                        .append(buildTimeValue)
                        .append(" currentValue:")
                        .append(currentValue)
                        .append("\n");
			}

			sb.append(file).append(";").append(buildTimeValue);
		}
		sb.append(moreLine);

		if (adler != get(new ByteArrayInputStream(sb.toString().getBytes(
				"utf-8")))) {
			errors.append("The Check File itself was modified !!!");
			return false;
		}
		return errors.toString().trim().equals("");
	}

	/**
	 * A case-insensitive substring test that returns false for names containing either jar name,
	 * e.g. "AXIS-1.4.jar". Mismatches for such names go unreported.
	 */
	private static boolean notPatchedJars(String file) {
		String lowerCase = file.toLowerCase();
		return (!lowerCase.contains("axis2-kernel-1.4.1.jar")&&(!lowerCase.contains("axis-1.4.jar")));
	}

	/**
	 * Unlike the stream overload, this one rebuilds the total from the recorded values. The total
	 * therefore checks the .chk text itself, while changed files show up only as errors for each
	 * file.
	 */
	private static boolean verifyAdlerFileContent(File parentFile,
			List<String> files, Map<String, Long> adlers, long adler,
			StringBuilder moreLine, StringBuilder errors, int prefixSize,
			String prefixReplacement) throws IOException {
		StringBuilder sb = new StringBuilder();
		File f;
		for (String file : files) {
			// Names containing ':' are absolute. When 0 < prefixSize < length, the first
			// prefixSize characters are replaced, e.g. "C:/old/lib/x.jar" with 6 and "D:/new"
			// gives "D:/new/lib/x.jar". All other names resolve against the jar's folder.
			if (file.contains(":")) {
				if (0 < prefixSize && prefixSize < file.length()) {
					f = new File(prefixReplacement + file.substring(prefixSize));
				} else {
					f = new File(file);
				}
			} else {
				f = new File(parentFile, file);
			}
			long c = get(new BufferedInputStream(new FileInputStream(f)));
			if (c != adlers.get(file)) {
				String absolutePath = f.getAbsolutePath();
				if(notPatchedJars(absolutePath))
				errors.append("File ").append(absolutePath)
                        .append(" Was Modified\n");
			}

			sb.append(file).append(";").append(adlers.get(file));
		}
		sb.append(moreLine);

		if (adler != get(new ByteArrayInputStream(sb.toString().getBytes(
				"utf-8")))) {
			errors.append("The Check File itself was modified !!!");
			return false;
		}
		return errors.toString().trim().isEmpty();
	}
}
