package unnamed;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The entries of one jar in jar order, with the MIDlet attributes of its manifest and JAD.
 */
public final class ClassEntryList {

    /** the jar's path as given. */
    public String name;
    /** The folder this library's resources go to, e.g. "_0/". */
    public String prefix;
    /** Class renames, slash-separated; set by the Pipeline. */
    public Hashtable mapping = new Hashtable();
    /** MIDlet-Version. */
    public String version;
    /** MIDlet-Data-Size, or 0. */
    public int dataSize;

    private Vector entries = new Vector();
    private Vector classes = new Vector();
    private Attributes attributes = new Attributes();
    private Vector pairs = new Vector();
    private Vector refs = new Vector();

    public ClassEntryList(String name) {
        this.name = name;
    }

    public void add(ClassEntry entry) {
        entries.add(entry);
        if (entry.isClassFile) {
            classes.add(entry);
        }
    }

    /** All entries, resources included. */
    public int size() {
        return entries.size();
    }

    public ClassEntry get(int index) {
        return (ClassEntry) entries.elementAt(index);
    }

    /** The class files alone, in the same order. */
    public int classCount() {
        return classes.size();
    }

    public ClassEntry classAt(int index) {
        return (ClassEntry) classes.elementAt(index);
    }

    /**
     * @return the entry with that path, or null.
     */
    public ClassEntry findEntry(String path) {
        for (int index = 0; index < entries.size(); index++) {
            if (get(index).path.equals(path)) {
                return get(index);
            }
        }
        return null;
    }

    /** Takes the jar's own manifest; null when it has none. */
    public void setManifest(Manifest manifest) {
        applyManifest(manifest);
    }

    /**
     * Lays the attributes of a JAD over those read so far; the JAD wins. Null changes nothing.
     */
    public void applyManifest(Manifest manifest) {
        if (manifest == null) {
            return;
        }
        attributes.putAll(manifest.getMainAttributes());

        pairs.clear();
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry attribute = (Map.Entry) i.next();
            pairs.add(new ManifestAttribute(attribute.getKey().toString(), (String) attribute.getValue()));
        }

        version = attributes.getValue("MIDlet-Version");
        String size = attributes.getValue("MIDlet-Data-Size");
        dataSize = size == null ? 0 : Integer.parseInt(size.trim());

        // MIDlet-<n>: <name>, <icon>, <class>
        refs.clear();
        String midlet;
        for (int n = 1; (midlet = attributes.getValue("MIDlet-" + n)) != null; n++) {
            String[] parts = midlet.split(",");
            refs.add(new NameTriple(parts[0], parts[2], parts[1]));
        }
    }

    public int attributeCount() {
        return pairs.size();
    }

    public ManifestAttribute attribute(int index) {
        return (ManifestAttribute) pairs.elementAt(index);
    }

    /** The MIDlet-<n> attributes, in n order. */
    public int refCount() {
        return refs.size();
    }

    public NameTriple ref(int index) {
        return (NameTriple) refs.elementAt(index);
    }
}
