/*
 * Reads the Class-Path from a jar's manifest and maps a class back to the URL of the jar that
 * holds it.
 */
package com.cyvivio.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarUtils {


    /**
     * Backslashes become slashes and tokens are split on whitespace, so "lib\a.jar  lib/b.jar"
     * gives [lib/a.jar, lib/b.jar]. A jar with no manifest or no Class-Path gives an empty list.
     */
    public static List<String> getJarClassPath(String jar)
            throws IOException {
        File file = new File(jar);
        JarFile jarfile = new JarFile(file);
        Manifest manifest = jarfile.getManifest();
        Attributes m = null == manifest ? new Attributes() : manifest.getMainAttributes();

        String classPath = (String) m.get(new Attributes.Name("Class-Path"));

        if (classPath == null) {
            jarfile.close();
            return Collections.emptyList();
        }

        classPath = classPath.trim().replaceAll("\\\\", "/");
        String[] cp = classPath.split("\\s+");
        jarfile.close();
        return Arrays.asList(cp);
    }

    /**
     * For jar:file:/x/app.jar!/p/C.class, the part before "!" is file:/x/app.jar. For a class
     * loaded from a directory, the file part has no protocol, so building the URL fails and null
     * is returned.
     */
    @SuppressWarnings("unchecked")
    public static URL getContainerJar(Class cls) {
        String resource = cls.getName().replaceAll("\\.", "/") + ".class";
        URL url = cls.getClassLoader().getResource(resource);
        if (url == null)
            return null;
        try {
            return new URL(url.getFile().split("!")[0]);
        } catch (MalformedURLException e) {
            return null;
        }
    }

}
