/*
 * remapMethodDescriptor renames a class from the table inside arrays of any depth and as return
 * type, leaves primitives and other classes unchanged, and also accepts a field descriptor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class BytecodeUtilTest {

    @Test
    public void remapMethodDescriptorRenamesOnlyClassesInTheTable() {
        Hashtable remap = new Hashtable();
        remap.put("foo/A", "bar/B");
        assertEquals("(I[[Lbar/B;Lbaz/C;J)[Lbar/B;",
                BytecodeUtil.remapMethodDescriptor("(I[[Lfoo/A;Lbaz/C;J)[Lfoo/A;", remap));
        // a field type, not a method
        assertEquals("[Lbar/B;", BytecodeUtil.remapMethodDescriptor("[Lfoo/A;", remap));
    }
}
