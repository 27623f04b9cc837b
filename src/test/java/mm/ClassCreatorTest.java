/*
 * Runs mm.ClassCreator in a child JVM inside a temporary folder and checks its prompt loop.
 * Answering exit ends with status 0 and no temp folder, while blank answers prompt again until a
 * class name is given, which is then written under temp/classes and must load.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exitStopsWithoutWriting() throws Exception {
        Child child = Child.run(folder.getRoot(), "exit\n", "mm.ClassCreator", new String[0]);
        assertEquals(0, child.exitCode);
        assertFalse(new File(folder.getRoot(), "temp").exists());
    }

    @Test
    public void blankAnswersAskAgainThenTheClassIsWrittenAndLoads() throws Exception {
        // An empty line and a line of spaces each bring the prompt back, so "Class: " is printed
        // three times before p.Q is taken.
        Child child = Child.run(folder.getRoot(), "\n  \np.Q\n", "mm.ClassCreator", new String[0]);
        assertEquals(child.output, 0, child.exitCode);
        assertEquals("Class: Class: Class: ", child.output);

        File classes = new File(folder.getRoot(), "temp/classes");
        assertTrue(new File(classes, "p/Q.class").isFile());
        // With a null parent the loader cannot find p.Q on the test class path, so the class must
        // come from the written file.
        URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, null);
        Object instance = loader.loadClass("p.Q").getDeclaredConstructor().newInstance();
        assertEquals("p.Q", instance.getClass().getName());
        loader.close();
    }
}
