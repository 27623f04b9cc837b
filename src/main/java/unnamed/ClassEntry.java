package unnamed;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;

/**
 * One jar entry. path and bytes are always set. javaClass is set only for class files. classGen is
 * set only after Remapper.remapEntries.
 */
public final class ClassEntry {

    public boolean isClassFile;

    /** The JavaClass of the class entry.
     * If the classgen is unchanged, this represents the original class.
     */
    public JavaClass javaClass;
    /** The ClassGen (the remapping model). */
    public ClassGen classGen;
    /** path to the resource, when packing-up. */
    public String path;
    // the raw bytes of the entry.
    public byte[] bytes;

    /** Creates a non-class entry.
     * e.g. a text resource, manifest etc.
     */
    public ClassEntry(String path, byte[] bytes) {
        this.path = path;
        this.bytes = bytes;
        // javaClass and classGen stay null here.
        isClassFile = false;
    }


    /** Creates a class file entry*/
    public ClassEntry(String path, byte[] bytes, JavaClass javaClass) {
        this.path = path;
        this.bytes = bytes;
        this.javaClass = javaClass;
        isClassFile = true;
    }


}
