/*
 * Command-line entry point that builds a MIDlet suite from one or more MIDlet jars. Options are
 * parsed first into the public static settings and local paths, because the compile classpath is
 * then assembled from cldc11, midp20, wma20 and the -cp entries. Every argument that is not an
 * option is handed to a MidletPackager as a library. With no such argument the usage text is
 * printed; otherwise the configuration is shown, the packager builds the output jar, and its
 * result becomes the process exit status.
 */
package mm;

import java.io.File;
import java.util.Vector;

import unnamed.MidletPackager;

/**
* Главный класс для компиляционных целей. MultiME Constructor
*/
public class MultiME {
	/**
	 * Default class names, replaced by the -mr and -dr options.
	 */
	public static String fakeMidletClass 	= "multime.FakeMIDlet";
	public static String fakeDisplayClass 	= "multime.FakeDisplay";

	public static String preverifierPath 			= "preverify/preverify.exe".replace('/', File.separatorChar); // default path
	/**
	 * Stays null until main builds it; if already set before main runs, the built default is
	 * skipped.
	 */
	public static String classpath;								// classpath
	public static boolean midp20 		 = true; 						// supports MIDP2.0?
	public static boolean cldc11 		 = false; 						// supports CLDC1.1?
	public static boolean wma20 		 = true; 						// supports WMA2.0?
	public static boolean allowMixed 	 = false; 						// allow mixed case?
	public static boolean trafficEnabled = false;
	public static boolean preverifyEnabled = true;
	public static String midletName 	= "MULTiME"; 					// our name
	public static String logoPath; 									// file with icon

	public static void main(final String[] args) {
		System.out.println("MULTiME constructor");
		System.out.println("  v0.0.".concat("15 [18.10.2006] (rc-2)"));
		System.out.println("        ...devoted to the Best year of my life...");
		System.out.println("           ...and to the Best person, who made it so...");
		System.out.println("  http://home.example/");
		System.out.println("  http://mirror.example/");
		System.out.println("(c) 2006, John Doe aka JDOE. All rigts reserved. See MMLICENSE.TXT for more information.");
		System.out.println("  mailto: author@mail.example");
		System.out.println();
		System.out.println();
		System.out.println("This software uses the Byte Code Engineering Library");
		System.out.println("(c) 2002-2006, Apache Software Foundation. See LICENSE.txt and NOTICE.txt for more information.");
		System.out.println("  http://jakarta.apache.org/bcel/");
		System.out.println();
		System.out.println();


		// Output jar, replaced by -r.
		String resultJarPath = "suite.jar".replace('/', File.separatorChar); 					// name of resulting jar
		// Jar handed to the packager as managerPath, replaced by -m.
		String multimePath = "multime/multime_no_traf.jar".replace('/', File.separatorChar); 	// file with multime
		// Entries from -cp, joined with ';'.
		String tempPath = "";	// extra classpath entries
		StringBuffer classpathBuffer;

		// Counts non-option arguments; zero means usage is printed and nothing is built.
		int jarCount = 0; 	// amount of jar-suites
		String temp = "";

		MidletPackager midletPackager = new MidletPackager();
		// Holds the same library paths as the packager, used here only to list them in the
		// configuration output.
		final Vector library = new Vector();


	// --- Program parameters ---
		for (int i = 0; i < args.length; i++) {
			// An option that takes a value consumes the next argument through ++i. If the option
			// is last, it has no value and is ignored. An empty value or one starting with "-" is
			// consumed but discarded, so "-r -mixed" keeps the default output and -mixed is not
			// applied.
			temp = args[i];

			if (temp.equalsIgnoreCase("-r")) { // output file
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						resultJarPath = temp;
				}

			} else if (temp.equalsIgnoreCase("-m")) { // path to multime.jar (rebuilding with default multime)
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						multimePath = temp;
				}

			} else if (temp.equalsIgnoreCase("-mr")) {// наш мидлет
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						fakeMidletClass = temp;
				}

			} else if (temp.equalsIgnoreCase("-dr")) { // наш дисплей
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						fakeDisplayClass = temp;
				}

			} else if (temp.equalsIgnoreCase("-pr")) { //programm for preverify
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						preverifierPath = temp;
				}

			} else if (temp.equalsIgnoreCase("-cp")) { //classpath
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-")) {
						// Repeated -cp options accumulate, e.g. "-cp a.jar -cp b.jar" gives
						// "a.jar;b.jar".
						if (tempPath.length() > 0 && !tempPath.endsWith(";"))
							tempPath += ";";
						tempPath += temp;
					}
				}

			} else if (temp.equalsIgnoreCase("-n")) { //our midlet name
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						midletName = temp;
				}

			} else if (temp.equalsIgnoreCase("-logo")) { // PNG image-file
				if (i < args.length - 1) {
					temp = args[++i];
					if (temp.length() > 0 && !temp.startsWith("-"))
						logoPath = temp;
				}

			} else if (temp.equalsIgnoreCase("-cldc")) { // CLDC version
				// Any value other than exactly "1.1" selects CLDC 1.0, and the next argument is
				// consumed even if it starts with "-".
				if (i < args.length - 1)
					cldc11 = args[++i].equals("1.1");

			} else if (temp.equalsIgnoreCase("-midp")) { // MIDP version
				// Any value other than exactly "2.0" selects MIDP 1.0.
				if (i < args.length - 1)
					midp20 = args[++i].equals("2.0"); // MIDP2.0 ?

			} else if (temp.equalsIgnoreCase("-wma")) { // WMA version
				// Any value other than exactly "2.0" selects WMA 1.0 and the wma10 jar in the
				// classpath.
				if (i < args.length - 1)
					wma20 = args[++i].equals("2.0"); // WMA2.0 ?

			} else if (temp.equalsIgnoreCase("-mixed")) {
				allowMixed = true;

			} else if (temp.equalsIgnoreCase("-traf")) {
				trafficEnabled = true;

			} else if (temp.equalsIgnoreCase("-dontpreverify")) {
				preverifyEnabled = false;

			} else {
				// Both slash kinds are turned into the platform separator before the path is
				// stored.
				temp = temp.replace('/',  File.separatorChar).replace('\\', File.separatorChar);
				midletPackager.addLibrary(temp);

				library.add(temp);
				jarCount++;
			}
		}


	// --- Midlet parameters ---
		if (classpath == null) {
			// Layout is a quote, the CLDC jar, the path separator, the MIDP jars, the path
			// separator, the -cp entries and a closing quote. For example, on Windows with -cldc
			// 1.1, -midp 1.0 and no -cp this gives "midplib\cldcapi11.jar;midplib\midpapi10.jar;"
			// inside the quotes.
			classpathBuffer = new StringBuffer();

			String cldc11Path = "midplib/cldcapi11.jar".replace('/', File.separatorChar);
			String cldc10Path = "midplib/cldcapi10.jar".replace('/', File.separatorChar);
			// The MIDP 2.0 choice adds the optional API jars, ending with the WMA jar chosen by
			// wma20, and converts every slash at once.
			String midp20Path =
				"midplib/midpapi20.jar;".concat(
				"midplib/jsr082.jar;").concat(
				"midplib/jsr179.jar;").concat(
				"midplib/jsr180.jar;").concat(
				"midplib/jsr184.jar;").concat(
				"midplib/jsr211.jar;").concat(
				"midplib/jsr226.jar;").concat(
				"midplib/jsr229.jar;").concat(
				"midplib/jsr234.jar;").concat(
				"midplib/jsr238.jar;").concat(
				"midplib/jsr75.jar;").concat(
				"midplib/mmapi.jar;").concat(
				(wma20 ? "midplib/wma20.jar" : "midplib/wma10.jar")).replace('/', File.separatorChar);
			String midp10Path = "midplib/midpapi10.jar".replace('/', File.separatorChar);

			classpathBuffer.append('"');
			classpathBuffer.append(cldc11 ? cldc11Path : cldc10Path).append(File.pathSeparatorChar);
			classpathBuffer.append(midp20 ? midp20Path : midp10Path).append(File.pathSeparatorChar);
			classpathBuffer.append(tempPath);
			classpathBuffer.append('"');

			classpath = classpathBuffer.toString();
		}


	// --- Builder ---
		// Parameters not given
		if (jarCount == 0) {
			// Reached only when no jar argument was given; main returns without calling the
			// packager or System.exit.
			System.out.println("usage: java -jar mm.jar [options]  file1.jar [file2.jar ...]");
			System.out.println("available options: ");
			System.out.println("  -cp        add classpath entry");
			System.out.println("  -cldc      CLDC version: 1.0 or 1.1 (default 1.0)");
			System.out.println("  -midp      MIDP version: 1.0 or 2.0 (default 2.0)");
			System.out.println("  -wma       WMA version: 1.0 or 2.0 (default 2.0)");
			System.out.println("  -mixed     allow mixed case class names (default - off)");
			System.out.println("  -m         multime midlet (default 'multime/multime_no_traf.jar')");
			System.out.println("  -pr        preverifier (default 'preverify/preverify.exe')");
			System.out.println("  -r         jar file for output (default 'suite.jar')");
			System.out.println("  -n         name for midlet (default 'MULTiME')");
			System.out.println("  -cma       WMA version: 1.0 or 2.0 (default 2.0)");
			System.out.println("  -logo      icon for midlet (png)");
			System.out.println("  -traf      include traffic counter (default - off, must use multime_traf.jar)");
			System.out.println("  -dontpreverify don't preverify");
			System.out.println();
			System.out.println("i.e. java -jar mm.jar -cldc 1.1 -midp 2.0 -mixed -n \"New midlet\" -r newmidlet.jar oldmidlet1.jar oldmidlet2.jar");
			return;

		} else { // output parameters to console (for information)
			System.out.println("configuration");
			System.out.println("  CLDC        : "+(cldc11?"1.1":"1.0"));
			System.out.println("  MIDP        : "+(midp20?"2.0":"1.0"));
			System.out.println("  WMA         : "+(wma20?"2.0":"1.0"));
			System.out.println("  Classpath   : "+classpath);
			System.out.println("  Allow mixed : "+(allowMixed?"yes":"no"));
			System.out.println("  Output      : "+resultJarPath);
			System.out.println("  Midlet name : "+midletName);
			System.out.println("  Midlet icon : "+(logoPath == null ? "default" : logoPath));
			System.out.println("  Preverifier : "+preverifierPath);
			System.out.println("  Multime     : "+multimePath);
			System.out.println("  MIDlets     :");
			for (int i = 0; i < library.size(); i++)
				System.out.println("    "+library.get(i));
			System.out.println();
		}

		// Run builder
		midletPackager.managerPath = multimePath;
		int returnValue;
		// A result of 0 counts as success; any other value is printed as the failure code.
		if ((returnValue = midletPackager.build(resultJarPath)) == 0)
			System.out.println("done");
		else
			System.out.println("failed ("+returnValue+")");
		// The build result, zero or not, is passed on as the process exit status.
		System.exit(returnValue);
	}
}
