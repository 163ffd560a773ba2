/*
 * Prints Checksum.checksumFile for the same log4j-core jar four times. It then runs
 * Adler32.checkMainJar on a .chk path with no manifest check and no prefix replacement.
 */
package com.cyvivio.util;

import com.cyvivio.log4shell.Checksum;

import java.io.IOException;
import java.nio.file.Paths;

public class Tst
{

    public static void main(String[] args) throws IntegrityCheckFailedExeption, IOException
    {
        System.out.println(Checksum.checksumFile(Paths.get("C:\\Users\\testuser\\AppData\\Local\\Temp\\chkout\\tst2\\WebService\\lib\\log4j-core-2.8.2.jar")));
        System.out.println(Checksum.checksumFile(Paths.get("C:\\Users\\testuser\\AppData\\Local\\Temp\\chkout\\tst2\\WebService\\lib\\log4j-core-2.8.2.jar")));
        System.out.println(Checksum.checksumFile(Paths.get("C:\\Users\\testuser\\AppData\\Local\\Temp\\chkout\\tst2\\WebService\\lib\\log4j-core-2.8.2.jar")));
        System.out.println(Checksum.checksumFile(Paths.get("C:\\Users\\testuser\\AppData\\Local\\Temp\\chkout\\tst2\\WebService\\lib\\log4j-core-2.8.2.jar")));
        // The path ends in .chk, so the .jar-to-.chk replacement leaves it unchanged and this file
        // is parsed. Entries without ':' resolve against its folder.
        Adler32.checkMainJar("C:\\Users\\testuser\\AppData\\Local\\Temp\\chkout\\tst2\\WebService\\WebService-0.1.chk", false, 0, "");
    }
}
