package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

/**
 * Loads every non-directory jar entry into the sink as a ClassEntry holding its raw bytes. Class
 * files also get a parsed JavaClass.
 */
public final class JarReader {

    private ClassEntryList sink;

    public JarReader(ClassEntryList sink) {
        this.sink = sink;
    }



    /**
     * Reads classes from the supplied jar.
     * If an exception occurs, the classes that
     * have been read up to the exception
     * are left in the given list.
     *
     * @param fileName the path of
     *                 the jar file.
     */
    public final boolean loadJar(String fileName) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(fileName);

            Manifest manifest = jarFile.getManifest();
            // This is null when the jar has no manifest, and the null is passed on.
            sink.setManifest(manifest);

            Enumeration e = jarFile.entries();
            byte[] transferBuffer = new byte[1024];

            int count;

            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String entryName = entry.getName();

                InputStream in = jarFile.getInputStream(entry);
                while ((count = in.read(transferBuffer)) != -1) {
                    out.write(transferBuffer, 0, count);
                }
                if (!entry.isDirectory()) {
                    // is it a class?
                    int dot = entryName.lastIndexOf('.');
                    JavaClass clazz = null;
                    // The extension test ignores case, so "A.CLASS" counts as a class. A name with
                    // no dot never counts.
                    if (dot >= 0 && dot < entryName.length() - 1 && entryName.substring(dot + 1).equalsIgnoreCase("class")) {
                        // yes it is a class file - parse it.
                        ClassParser cp = new ClassParser(jarFile.getInputStream(entry), entryName);
                        // Exceptions other than IOException are not caught here. The jar is still
                        // closed, and entries added so far stay in the sink.
                        clazz = cp.parse();

                        sink.add(new ClassEntry(entryName, out.toByteArray(), clazz));

                    } else {
                        sink.add(new ClassEntry(entryName, out.toByteArray()));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, and both cases behave the same.
            System.out.println(e.getMessage());
            return false;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return false;
        } finally {
            // The jar is closed on every path. A failure to close is ignored, since all entries
            // are already in memory.
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException ignore) {
                }
            }
        }
        return true;
    }
}
