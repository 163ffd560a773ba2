/*
 * Prints to stderr the one-argument command line that the directory patchers show when they get
 * the wrong number of arguments. BuildConfig.VERSION fills in the jar name.
 */
package com.cyvivio.log4shell;

import com.cyvivio.log4shell.gen.BuildConfig;

public class Usage
{
    public static void usage()
    {
        System.err.println("Patch log4j-core-[2.x].jar -  in the agent's lib folder to avoid Log4Shell CVE: https://en.wikipedia.org/wiki/Log4Shell");
        System.err.println("java -jar log4jpatcher-" + BuildConfig.VERSION + ".jar <path to the agent's folder>");
        System.err.println("Typical usage:");
        System.err.println("C:\\ProgramData\\AcmePlusData\\jre\\x64\\jre8\\bin\\java.exe -jar log4jpatcher-" + BuildConfig.VERSION + ".jar \"C:\\Program Files\\Acme\\AcmePlus\\bin\\java\\WebService\"");
    }
}
