/*
 * Runs mm.MultiME with only the -mixed option and no input jar; it must exit with status 0 and
 * print the usage text, including the line for -dontpreverify.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void noInputJarPrintsTheUsage() throws Exception {
        Child child = Child.run(folder.getRoot(), "", "mm.MultiME", new String[] {"-mixed"});
        assertEquals(0, child.exitCode);
        assertTrue(child.output, child.output.contains("usage: java -jar mm.jar [options]"));
        assertTrue(child.output.contains("-dontpreverify don't preverify"));
    }
}
