/*
 * Builds MIDlet suites once through mm.MultiME in child JVMs, then reads the output jars back and
 * checks their classes with BCEL. build writes two input jars that hold the same four classes and
 * two resources, the second described by a JAD, and runs a full build with many options and a
 * plain one with the defaults. The other tests read the shared folder: output/suite.jar from the
 * plain build and output/mine.jar and mine.jad from the full one. calls turns a method's code into
 * text naming its strings, fields and methods, so tests compare bytecode as strings.
 */
package mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.StackMap;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Merges two MIDlet jars, the second through its JAD, into the stand-in manager jar as a user
 * does, and reads the suite back with BCEL.
 */
public class SuiteTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The root of the shared temporary folder; every helper resolves its paths against it, and
     * each child runs with it as the working folder.
     */
    static File dir;
    /**
     * Slash-separated names, read from the test class path into both jars. The order matters:
     * META-INF/MIDLETS lists classes in this order, and the second jar's classes are renamed b, c,
     * d, e following it.
     */
    static final String[] CLASSES = {"game/GameMidlet", "game/GameCanvas", "game/Net", "game/BigCanvas"};
    /**
     * Too long for one manifest line: with the 22 characters of "0-MIDlet-Description: " plus the
     * first 48 of this text the line reaches 70, and the suite manifest is expected to wrap it
     * there.
     */
    static final String DESCRIPTION = "A game whose description is long enough to need a second line in the manifest";
    /**
     * Three bytes that differ from the manager's icon, so the copied logo can be compared byte for
     * byte.
     */
    static final byte[] LOGO = {9, 8, 7};
    // -traf, -logo, -r and the other options; then the defaults
    static Child full, plain;

    @BeforeClass
    public static void build() throws Exception {
        dir = folder.getRoot();
        // Runs the manager.sh script from the stubs folder with the temporary folder as working
        // folder, and stops the class with the script's output as the message if it exits
        // non-zero.
        Child manager = Child.start(dir, "", Arrays.asList(new String[] {"sh", new File("stubs/manager.sh").getAbsolutePath()}));
        assertEquals(manager.output, 0, manager.exitCode);
        new File(dir, "midp").mkdir();
        // game1's own manifest gives one MIDlet, a data size of 100 and the long description.
        writeJar("midp/game1.jar", "Manifest-Version: 1.0\nMIDlet-Name: Game One\nMIDlet-Version: 1.2\n"
                + "MIDlet-1: Game One, /icon.png, game.GameMidlet\nMIDlet-Data-Size: 100\nMIDlet-Description: "
                + DESCRIPTION + "\n");
        // game2's jar manifest has neither MIDlet-1 nor MIDlet-Data-Size; its JAD supplies both,
        // so the suite can show them only if the JAD is laid over the jar manifest.
        writeJar("midp/game2.jar", "Manifest-Version: 1.0\nMIDlet-Name: Game Two\nMIDlet-Version: 2.0\n");
        write("midp/game2.jad", ("MIDlet-Jar-URL: game2.jar\nMIDlet-1: Other Game, /level.txt, game.GameMidlet\n"
                + "MIDlet-Data-Size: 200\n").getBytes());
        write("logo.png", LOGO);

        // Inputs are named without the midp folder they were written to; -r mine names the outputs
        // mine.jar and mine.jad.
        full = Child.run(dir, "", "mm.MultiME", new String[] {"-dontpreverify", "-n", "Suite", "-cldc", "1.1",
                "-midp", "1.0", "-traf", "-logo", "logo.png", "-r", "mine", "game1.jar", "game2.jad"});
        assertEquals(full.output, 0, full.exitCode);
        assertTrue(full.output.endsWith("done\n"));
        // game1 is given without its .jar extension, and this build must still succeed.
        plain = Child.run(dir, "", "mm.MultiME", new String[] {"-dontpreverify", "game1", "game2.jad"});
        assertEquals(plain.output, 0, plain.exitCode);
    }

    static void write(String path, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, path));
        out.write(bytes);
        out.close();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    static void writeJar(String path, String manifest) throws Exception {
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, path)),
                new Manifest(new ByteArrayInputStream(manifest.getBytes())));
        // Each class is copied from the compiled test classes, so the jars hold the same bytecode
        // that the game sources compile to.
        for (int i = 0; i < CLASSES.length; i++) {
            jar.putNextEntry(new ZipEntry(CLASSES[i] + ".class"));
            jar.write(read(SuiteTest.class.getResourceAsStream("/" + CLASSES[i] + ".class")));
        }
        jar.putNextEntry(new ZipEntry("icon.png"));
        jar.write(new byte[] {1, 2, 3});
        jar.putNextEntry(new ZipEntry("level.txt"));
        jar.write("level 1".getBytes());
        jar.close();
    }

    /** An entry of output/suite.jar or output/mine.jar, or null. */
    static byte[] entry(String jar, String path) throws Exception {
        // The zip is closed in finally, so a failed read does not leave the output jar open for
        // later tests.
        ZipFile zip = new ZipFile(new File(dir, "output/" + jar));
        try {
            ZipEntry entry = zip.getEntry(path);
            // A missing entry gives null, so callers can assert on it with their own message.
            return entry == null ? null : read(zip.getInputStream(entry));
        } finally {
            zip.close();
        }
    }

    static JavaClass parse(String jar, String name) throws Exception {
        byte[] bytes = entry(jar, name + ".class");
        // Fails with the class name when the entry is missing, before BCEL sees null.
        assertNotNull(name, bytes);
        return new ClassParser(new ByteArrayInputStream(bytes), name).parse();
    }

    /**
     * Matches by name only, so the first overload wins; with no match the result is null and
     * callers then fail on it.
     */
    static Method method(JavaClass c, String name) {
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name))
                return methods[i];
        return null;
    }

    /** The strings, fields and methods that a method's code names, in order. */
    static String calls(JavaClass c, String name) {
        // Wraps the class's constant pool so each instruction's pool index resolves to a class,
        // name and signature.
        ConstantPoolGen cp = new ConstantPoolGen(c.getConstantPool());
        Instruction[] code = new InstructionList(method(c, name).getCode().getCode()).getInstructions();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < code.length; i++) {
            // A field or method instruction prints as class.name plus signature, such as
            // game.b.scoreI for the int field score; an LDC prints its constant in quotes. Each
            // item is followed by a space, and all other instructions are left out.
            if (code[i] instanceof FieldOrMethod) {
                FieldOrMethod ref = (FieldOrMethod) code[i];
                out.append(ref.getClassName(cp)).append('.').append(ref.getName(cp)).append(ref.getSignature(cp)).append(' ');
            } else if (code[i] instanceof LDC) {
                out.append('"').append(((LDC) code[i]).getValue(cp)).append("\" ");
            }
        }
        return out.toString();
    }

    @Test
    public void secondJarIsRenamedAndListed() throws Exception {
        // The first jar's classes keep their own paths in suite.jar.
        for (int i = 0; i < CLASSES.length; i++)
            assertNotNull(entry("suite.jar", CLASSES[i] + ".class"));
        String game2 = new File(dir, "midp/game2.jar").getCanonicalPath();
        // A count, then one line per MIDlet with name, icon under its jar's folder, class and jar
        // path, then one line per jar listing its classes in braces. game2's MIDlet class and
        // classes are renamed b to e, and its path is canonical because it came through the JAD.
        assertEquals("2\nGame One,/_0/icon.png,game.GameMidlet,midp/game1.jar\n"
                + "Other Game,/_1/level.txt,game.b," + game2 + "\n"
                + "{game.GameMidlet}{game.GameCanvas}{game.Net}{game.BigCanvas}\n{game.b}{game.c}{game.d}{game.e}\n",
                new String(entry("suite.jar", "META-INF/MIDLETS")));
    }

    @Test
    public void midletAndDisplayAreTheManagers() throws Exception {
        // game/b is the second jar's GameMidlet under its new name.
        JavaClass midlet = parse("suite.jar", "game/b");
        assertEquals("multime.FakeMIDlet", midlet.getSuperclassName());
        String startApp = calls(midlet, "startApp");
        assertTrue(startApp, startApp.contains("multime.FakeDisplay.getDisplay(Lmultime/FakeMIDlet;)Lmultime/FakeDisplay;"));
        // new GameCanvas() now constructs game.c, the second jar's renamed canvas.
        assertTrue(startApp.contains("game.c.<init>()V"));
    }

    @Test
    public void classInitializerAndCopiesAreAdded() throws Exception {
        JavaClass midlet = parse("suite.jar", "game/b");
        // The added class initializer passes the class's own name to classLoaded;
        // staticClinitSuperClone repeats that code, and staticSuperCleaningRoutine names only the
        // field score.
        assertEquals("\"game.b\" multime.MultiME.classLoaded(Ljava/lang/String;)V ", calls(midlet, "<clinit>"));
        assertEquals(calls(midlet, "<clinit>"), calls(midlet, "staticClinitSuperClone"));
        assertEquals("game.b.scoreI ", calls(midlet, "staticSuperCleaningRoutine"));
    }

    @Test
    public void midpCallsGoThroughTheManager() throws Exception {
        JavaClass midlet = parse("suite.jar", "game/b");
        String startApp = calls(midlet, "startApp");
        // Each MIDP call gains the class name as an extra String argument, pushed by an LDC just
        // before the call, and System.out becomes a field of MultiME.
        String[] expected = {
            "\"game.b\" multime.MultiME.openRecordStore(Ljava/lang/String;ZLjava/lang/String;)Ljavax/microedition/rms/RecordStore;",
            "\"game.b\" multime.MultiME.createImage(Ljava/lang/String;Ljava/lang/String;)Ljavax/microedition/lcdui/Image;",
            "\"game.b\" multime.MultiME.getResourceAsStream(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;)Ljava/io/InputStream;",
            "multime.MultiME.outLjava/io/PrintStream;"};
        for (int i = 0; i < expected.length; i++)
            assertTrue(startApp, startApp.contains(expected[i]));
        // No direct call to RecordStore.openRecordStore may remain.
        assertFalse(startApp.contains("RecordStore.openRecordStore"));
        // commandAction first hands its object, command and displayable to previewCommandAction.
        assertTrue(calls(midlet, "commandAction").startsWith("multime.MultiME.previewCommandAction("
                + "Ljava/lang/Object;Ljavax/microedition/lcdui/Command;Ljavax/microedition/lcdui/Displayable;)Z "));
    }

    @Test
    public void canvasKeysGoThroughTheManager() throws Exception {
        JavaClass canvas = parse("suite.jar", "game/c");
        // The canvas implements PublicKeys; keyPressed only forwards to globalKeyPressed, and the
        // original body moved to __keyPressed, where its keyReleased call now names __keyReleased.
        assertTrue(Arrays.asList(canvas.getInterfaceNames()).contains("multime.misc.PublicKeys"));
        assertEquals("multime.MultiME.globalKeyPressed(Lmultime/misc/PublicKeys;I)V ", calls(canvas, "keyPressed"));
        assertEquals("game.c.__keyReleased(I)V ", calls(canvas, "__keyPressed"));
        assertNotNull(method(canvas, "__keyRepeated"));
        assertNotNull(method(canvas, "__keyReleased"));
        // game.e extends game.c: both are renamed, and its stubs call the renamed superclass
        canvas = parse("suite.jar", "game/e");
        assertEquals("multime.MultiME.globalKeyPressed(Lmultime/misc/PublicKeys;I)V ", calls(canvas, "keyPressed"));
        // game.e has no keyPressed of its own, so its __keyPressed calls the superclass's one in
        // game.c.
        assertEquals("game.c.__keyPressed(I)V ", calls(canvas, "__keyPressed"));
    }

    @Test
    public void classManagerTestsEveryClass() throws Exception {
        JavaClass manager = parse("suite.jar", "multime/ClassManager");
        // Both unrenamed classes of the first jar and renamed ones of the second must each be
        // tested.
        String[] names = {"game.GameMidlet", "game.GameCanvas", "game.Net", "game.b", "game.c", "game.d"};
        String reinit = calls(manager, "reinitClass");
        String clean = calls(manager, "cleanClass");
        for (int i = 0; i < names.length; i++) {
            // The class name constant, String.equals and then the class's own static method must
            // follow one another in the calls text.
            String test = "\"" + names[i] + "\" java.lang.String.equals(Ljava/lang/Object;)Z " + names[i] + ".";
            assertTrue(reinit, reinit.contains(test + "staticClinitSuperClone()V"));
            assertTrue(clean, clean.contains(test + "staticSuperCleaningRoutine()V"));
        }
    }

    @Test
    public void suiteManifestResourcesAndJad() throws Exception {
        // Each jar's resources go under its own folder, _0 and _1 by input order.
        assertNotNull(entry("mine.jar", "_0/icon.png"));
        assertNotNull(entry("mine.jar", "_1/level.txt"));
        String manifest = new String(entry("mine.jar", "META-INF/MANIFEST.MF"));
        // The suite takes its name from -n, CLDC and MIDP from their options, and its data size
        // 100 + 200 = 300 from game1's manifest and game2's JAD; each jar's attributes reappear
        // prefixed by its index, game2's including its JAD's Jar-URL.
        String[] lines = {"MIDlet-Name: Suite", "MIDlet-Version: 1.0.0", "MIDlet-Data-Size: 300",
            "MicroEdition-Configuration: CLDC-1.1", "MicroEdition-Profile: MIDP-1.0", "0-MIDlet-Name: Game One", "1-MIDlet-Name: Game Two",
            "1-MIDlet-Jar-URL: game2.jar", "0-MIDlet-Description: " + DESCRIPTION.substring(0, 48) + "\r\n "
            + DESCRIPTION.substring(48)};
        for (int i = 0; i < lines.length; i++)
            assertTrue(manifest, manifest.contains(lines[i] + "\n"));

        String jad = new String(read(new FileInputStream(new File(dir, "output/mine.jad"))));
        // The JAD starts with the full manifest text and ends with the jar's URL and its actual
        // size in bytes.
        assertTrue(jad, jad.startsWith(manifest));
        assertTrue(jad.endsWith("MIDlet-Jar-URL: mine.jar\nMIDlet-Jar-Size: " + new File(dir, "output/mine.jar").length() + "\n"));
    }

    @Test
    public void trafficSwitchRedirectsConnector() throws Exception {
        // Only the -traf build sends Connector.open to FakeConnector, and the method keeps its
        // throws clause; the plain build keeps the original call.
        JavaClass net = parse("mine.jar", "game/d");
        assertEquals("multime.io.FakeConnector.open(Ljava/lang/String;)Ljavax/microedition/io/Connection; ", calls(net, "open"));
        assertArrayEquals(new String[] {"java.io.IOException"}, method(net, "open").getExceptionTable().getExceptionNames());
        assertEquals("javax.microedition.io.Connector.open(Ljava/lang/String;)Ljavax/microedition/io/Connection; ",
                calls(parse("suite.jar", "game/d"), "open"));
    }

    @Test
    public void logoReplacesTheIcon() throws Exception {
        // -logo copies the given file into m/multime.png; without it the plain build's
        // m/multime.png has the length of stubs/m/multime.png.
        assertArrayEquals(LOGO, entry("mine.jar", "m/multime.png"));
        assertEquals(new File("stubs/m/multime.png").length(), entry("suite.jar", "m/multime.png").length);
    }

    static boolean hasStackMap(JavaClass c, String name) {
        // Looks for a StackMap among the attributes of the method's Code.
        Attribute[] attributes = method(c, name).getCode().getAttributes();
        for (int i = 0; i < attributes.length; i++)
            if (attributes[i] instanceof StackMap)
                return true;
        return false;
    }

    @Test
    public void preverifierAddsStackMaps() throws Exception {
        // Without -dontpreverify the build runs the program given by -pr and writes verified.jar.
        Child child = Child.run(dir, "", "mm.MultiME", new String[] {"-pr",
                new File("stubs/preverify").getAbsolutePath(), "-r", "verified", "game1.jar", "game2.jad"});
        assertEquals(child.output, 0, child.exitCode);
        assertTrue(child.output, child.output.contains("preverifying\n  ok\n"));
        assertTrue(child.output.endsWith("done\n"));
        assertTrue(hasStackMap(parse("verified.jar", "game/b"), "startApp"));
        // The patched ClassManager must get stack maps as well as the game classes.
        assertTrue(hasStackMap(parse("verified.jar", "multime/ClassManager"), "reinitClass"));
    }

    /**
     * The timeout ends the test if the build hangs on a preverifier whose output is not drained.
     */
    @Test(timeout = 120000)
    public void failingPreverifierFailsInStageFive() throws Exception {
        // The false program exits non-zero at once; a preverifier failure ends the build with
        // status 5 and "failed (5)".
        Child child = Child.run(dir, "", "mm.MultiME", new String[] {"-pr", "false", "game1.jar"});
        assertEquals(5, child.exitCode);
        assertTrue(child.output, child.output.endsWith("failed (5)\n"));
        // more output than a pipe holds, and its own output is printed
        write("noisy", "#!/bin/sh\nyes warning | head -n 20000\nexit 1\n".getBytes());
        // The script prints 20000 warning lines and exits with 1.
        new File(dir, "noisy").setExecutable(true);
        child = Child.run(dir, "", "mm.MultiME", new String[] {"-pr", new File(dir, "noisy").getPath(), "game1.jar"});
        assertEquals(5, child.exitCode);
        // After "failed" the build prints the preverifier's own output.
        assertTrue(child.output.contains("  failed\nwarning\nwarning\n"));
    }

    @Test
    public void missingJarsFailInStageOne() throws Exception {
        // A missing input fails at stage one with status 1, whether it is the only jar or given
        // through -m.
        Child child = Child.run(dir, "", "mm.MultiME", new String[] {"-dontpreverify", "nothere.jar"});
        assertEquals(1, child.exitCode);
        assertTrue(child.output, child.output.endsWith("failed (1)\n"));
        child = Child.run(dir, "", "mm.MultiME", new String[] {"-dontpreverify", "-m", "nothere.jar", "game1.jar"});
        assertEquals(1, child.exitCode);
        assertTrue(child.output, child.output.endsWith("failed (1)\n"));
    }
}
