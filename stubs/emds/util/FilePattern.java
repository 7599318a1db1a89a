// Stand-in for the host platform's API: file names that are made unique within a directory listing.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.HashSet;
import java.util.Set;

public class FilePattern {
    private final String name;

    public FilePattern(String name) {
        this.name = name;
    }

    /** The name with its last extension replaced by the given one; an empty extension removes it. */
    public FilePattern(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        this.name = ext.isEmpty() ? base : base + '.' + ext;
    }

    /**
     * @param existing the names in the target directory (entries with a path are compared by their
     *        last part)
     * @return the name itself when it is not taken, else name_N.ext with the lowest free N
     */
    public String uniqueName(String[] existing) throws EpiBaseException {
        Set<String> taken = new HashSet<>();
        for (String entry : existing) {
            taken.add(entry.substring(entry.lastIndexOf('/') + 1));
        }
        if (!taken.contains(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 1;
        while (taken.contains(base + '_' + n + ext)) {
            n++;
        }
        return base + '_' + n + ext;
    }

    @Override
    public String toString() {
        return name;
    }
}
