/*
 * Accepts names ending in lower-case ".xml" only; the directory is ignored.
 */
package app.iptv.util;

import java.io.File;
import java.io.FilenameFilter;

public final class XmlFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".xml");
    }
}
