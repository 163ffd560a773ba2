/*
 * Looks up files inside the WEB-INF/lib folder of one archive. It uses a class loader built on
 * that archive's URL with a null parent, so the application classpath is not searched.
 */
package com.cyvivio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

class InputStreamFinder {
    private static final Logger logger = new Logger();
    private URLClassLoader cl;

    public InputStreamFinder(URL url) {
        // e.g. jar:file:/srv/app.war!/x becomes file:/srv/app.war. If the result is malformed, the
        // original URL is kept after the error is logged.
        if("jar".equals(url.getProtocol())){
            try {
                // Strip the "!/..." entry part to get the URL of the jar itself
                url = new URL(url.getFile().substring(0, url.getFile().indexOf('!')));
            } catch (MalformedURLException e) {
                logger.error(e.getMessage(), e);
            }
        }
        cl = new URLClassLoader(new URL[]{url},null);
    }

    /**
     * Returns null when WEB-INF/lib/name is absent from the archive.
     */
    public InputStream find(String name) throws IOException {
        logger.info("return inputStream to resouces " +cl.getResource("WEB-INF/lib/" + name));
        return cl.getResourceAsStream("WEB-INF/lib/" + name);
    }

    public String toString() {
        return "[ JarFileInputStreamFinder: " + Arrays.asList(cl.getURLs()) + " ]";
    }

}
