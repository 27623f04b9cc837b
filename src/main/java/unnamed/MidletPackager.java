/*
 * Builds one MIDlet suite from a manager jar plus library jars or JAD files, and writes a matching
 * JAD beside it. build runs fixed stages: loadJars fills jar and jars, processClasses transforms
 * each library against the manager list, writeManifest and writeMidletList render bytes into
 * fields, an optional preverify step round-trips class files through an external tool, and
 * packageJar writes everything out. A stage that fails returns false, and build turns that into
 * the stage's number. packageJar reads manifestBytes and midletList, so both writers must run
 * before it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import mm.MultiME;

import org.apache.bcel.classfile.JavaClass;

/**
 * Combines the manager jar and a set of MIDlet jars into a single MIDlet
 * suite with its own manifest and JAD file.
 */
public final class MidletPackager
{
	/**
	 * Manager entries; written first with an empty prefix, and may carry a META-INF/MIDLETS list
	 * that writeMidletList extends.
	 */
	private ClassEntryList		jar;
	private Vector	            libraries = new Vector();
	/**
	 * Must be set before build; a bare name is resolved under the multime directory.
	 */
	public String				managerPath;
	
	/**
	 * One ClassEntryList per library that loaded, in addLibrary order; its position fixes the
	 * resource folder prefix.
	 */
	private Vector				jars = new Vector();
	/**
	 * Set by writeMidletList and read by packageJar.
	 */
	private byte[]				midletList;
	/**
	 * Set by writeManifest; packageJar writes it both as the jar manifest and as the head of the
	 * JAD.
	 */
	private byte[]				manifestBytes;
	
	/** Adds a library: a jar file or a JAD file. */
	public final void addLibrary(String name)
	{
		// Names are resolved only during build; a name added twice is loaded twice, each copy with
		// its own prefix.
		libraries.add(name);
	}
	
	/** Packages the application; returns 0 on success or the number of the failed stage. */
	public final int build(String outfile)
	{
		try
		{
			// Order matters: preverify rewrites the classes produced by processClasses. For
			// example, a failing writeManifest returns 3, and a RuntimeException from any stage
			// returns 7.
			if (!loadJars()) return 1;
			if (!processClasses()) return 2;
			if (!writeManifest()) return 3;
			if (!writeMidletList()) return 4;
			if (MultiME.preverifyEnabled)
			{
				if (!preverify()) return 5;
			}
			if (!packageJar(outfile)) return 6;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace(System.out);
			return 7;
		}
		return 0;
	}
	
	private boolean loadJars()
	{
		System.out.println("reading jars");
		// A name with no separator gets a directory, and a name with no dot gets ".jar", so "core"
		// becomes multime/core.jar; a dot anywhere in the path stops the suffix.
		if (managerPath.indexOf('/') == -1 && managerPath.indexOf('\\') == -1)
			managerPath = "multime" + File.separatorChar + managerPath;
		if (managerPath.indexOf('.') == -1) managerPath += ".jar";
		jar = new ClassEntryList(managerPath);
		JarReader in = new JarReader(jar);
		if (!in.loadJar(managerPath)) return false;
		int counter = 0;
		for (Iterator i = libraries.iterator(); i.hasNext();)
		{
			try
			{
				String name = (String) i.next();
				if (name.indexOf('/') == -1 && name.indexOf('\\') == -1)
					name = "midp" + File.separatorChar + name;
				if (name.indexOf('.') == -1) name += ".jar";
				Manifest attributes = null;
				// A JAD is parsed as manifest attributes; its MIDlet-Jar-URL is resolved against
				// the JAD's directory, otherwise the extension is swapped, e.g. midp/game.jad to
				// midp/game.jar.
				if (name.toLowerCase().endsWith(".jad"))
				{
					FileInputStream manifestIn = new FileInputStream(name);
					try
					{
						attributes = new Manifest(manifestIn);
					}
					finally
					{
						manifestIn.close();
					}
					String jarName;
					if ((jarName = attributes.getMainAttributes().getValue(
							"MIDlet-Jar-URL")) != null)
					{
						name = new File(new File(name).getParentFile(), jarName)
								.getCanonicalPath();
					}
					else
					{
						name = name.substring(0, name.length() - 3) + "jar";
					}
				}
				System.out.println("  " + name);
				ClassEntryList entries = new ClassEntryList(name);
				in = new JarReader(entries);
				// A jar that JarReader rejects fails the whole stage, whereas an IOException only
				// prints and skips this library.
				if (!in.loadJar(name)) return false;
				entries.applyManifest(attributes);
				// each library's resources go into their own folder
				entries.prefix = "_" + Integer.toHexString(counter++) + "/";
				jars.add(entries);
			}
			catch (FileNotFoundException e)
			{
				System.out.println(e.getMessage());
			}
			catch (IOException e)
			{
				System.out.println(e.getMessage());
			}
		}
		return true;
	}
	
	private boolean processClasses()
	{
		System.out.println("processing");
		NameAllocator allocator = new NameAllocator();
		// Every library is passed to collectPackages before any Pipeline runs, so the shared
		// allocator has all packages when the first library is processed.
		for (int i = 0; i < jars.size(); i++)
		{
			try
			{
				allocator.collectPackages((ClassEntryList) jars.elementAt(i));
			}
			catch (RuntimeException e)
			{
				System.out.println(e.getLocalizedMessage());
				return false;
			}
		}
		// A new Pipeline per library, all sharing one allocator and transforming against the
		// manager list.
		for (int i = 0; i < jars.size(); i++)
		{
			try
			{
				Pipeline pipeline = new Pipeline(allocator);
				pipeline.obfuscate((ClassEntryList) jars.elementAt(i), jar);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace(System.out);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Empties a directory tree depth-first and returns true for a non-directory; dir itself is not
	 * deleted. A child file that cannot be deleted ends with false, but a subdirectory that fails
	 * to delete is passed over.
	 */
	private static boolean deleteDirectory(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				File file;
				boolean success = deleteDirectory(file = new File(dir,
						children[i]));
				if (!success) return false;
				if (!file.delete())
				{
					if (!file.isDirectory()) return false;
				}
			}
			return true;
		}
		else
		{
			return true;
		}
	}
	
	private boolean preverify()
	{
		System.out.println("preverifying");
		File rootDir = new File("temp");
		rootDir.mkdir();
		boolean ok = true;
		File tempin = new File(rootDir, "in");
		// Leftover temp/in and temp/out are emptied first so earlier classes are neither
		// preverified nor read back.
		if (tempin.exists()) if (!deleteDirectory(tempin)) ok = false;
		File tempout = new File(rootDir, "out");
		if (tempout.exists()) if (!deleteDirectory(tempout)) ok = false;
		if (!ok)
		{
			System.out.println("  error cleaning resources");
			return false;
		}
		tempin.mkdir();
		tempout.mkdir();
		writeClasses(jar, tempin);
		for (int i = 0; i < jars.size(); i++)
		{
			writeClasses((ClassEntryList) jars.get(i), tempin);
		}
		// The target follows the CLDC 1.1 setting; the 1.0 target adds -nofp. Output goes to
		// temp/out, input is the whole temp/in tree.
		String cmdargs[] = new String[]{MultiME.preverifierPath, "-nofinalize", "-nonative",
				MultiME.cldc11 ? "" : "-nofp", "-classpath", MultiME.classpath, "-target",
				MultiME.cldc11 ? "CLDC1.1" : "CLDC1.0", "-d",
				"\"" + tempout.getAbsolutePath() + "\"",
				"temp" + File.separator + "in"};
		try
		{
			File log = new File(rootDir, "preverify.log");
			Process process = new ProcessBuilder(cmdargs).redirectErrorStream(true).redirectOutput(log).start();
			boolean finished = false;
			// waitFor is retried after an interruption, so the method never continues while the
			// preverifier still runs.
			while (!finished)
			{
				try
				{
					int exitCode = process.waitFor();
					if (exitCode == 0)
					{
						System.out.println("  ok");
					}
					else
					{
						System.out.println("  failed");
						// stdout and stderr go together to temp/preverify.log while the preverifier
						// runs, so it never blocks on a full pipe; the log is printed here.
						InputStream stream = new FileInputStream(log);
						int data;
						while ((data = stream.read()) != -1)
							System.out.print((char) data);
						stream.close();
						return false;
					}
					finished = true;
				}
				catch (InterruptedException ignore)
				{
				}
			}
			// Preverified class bytes replace each entry's bytes, for the manager and every
			// library, in the same order they were written.
			loadClassBytes(jar, tempout);
			for (int i = 0; i < jars.size(); i++)
			{
				loadClassBytes((ClassEntryList) jars.get(i), tempout);
			}
			return true;
		}
		catch (IOException e)
		{
			System.out.println(e.getLocalizedMessage());
			return false;
		}
		finally
		{
			// Temp contents are emptied whether preverify succeeds, fails or throws.
			deleteDirectory(tempin);
			deleteDirectory(tempout);
		}
	}
	
	/**
	 * Reads the whole file in 1 KB chunks into memory.
	 */
	private static byte[] readFile(File inFile) throws IOException
	{
		InputStream in = new FileInputStream(inFile);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int length;
		while ((length = in.read(buf)) != -1)
		{
			out.write(buf, 0, length);
		}
		in.close();
		return out.toByteArray();
	}
	
	/**
	 * Maps a class name like a.b.C to directory/a/b/C.class, the same layout writeClasses uses, so
	 * each written class is found again; a missing file only prints.
	 */
	private void loadClassBytes(ClassEntryList entries, File directory)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			ClassEntry entry;
			if ((entry = entries.get(i)).isClassFile)
			{
				String path = entry.javaClass.getClassName().replace('.',
						File.separatorChar);
				File inFile = new File(directory, path.concat(".class"));
				try
				{
					entry.bytes = readFile(inFile);
				}
				catch (IOException e)
				{
					System.out.println(e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Writes each class entry's JavaClass under root by package path; non-class entries are not
	 * written.
	 */
	private static void writeClasses(ClassEntryList entries, File root)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			ClassEntry entry;
			if ((entry = entries.get(i)).isClassFile)
			{
				String path = entry.javaClass.getClassName().replace('.',
						File.separatorChar);
				File outFile = new File(root, path.concat(".class"));
				try
				{
					entry.javaClass.dump(outFile);
				}
				catch (IOException e)
				{
					System.out.println(e.getLocalizedMessage());
				}
			}
		}
	}
	
	private boolean packageJar(String name)
	{
		// Same naming as the inputs: "suite" becomes output/suite.jar.
		if (name.indexOf('/') == -1 && name.indexOf('\\') == -1)
			name = "output" + File.separatorChar + name;
		if (name.indexOf('.') == -1) name += ".jar";
		ZipOutputStream jarOut = null;
		try
		{
			System.out.println("creating " + name);
			File original;
			(original = new File(name)).getParentFile().mkdirs();
			jarOut = new ZipOutputStream(new FileOutputStream(name));
			jarOut.setLevel(9);
			// A configured logo replaces the bytes of the manager's m/multime.png, which the
			// manifest names as icon; an unreadable file keeps the bundled icon.
			if (MultiME.logoPath != null)
			{
				try
				{
					File in = new File(MultiME.logoPath);
					byte[] icon = readFile(in);
					jar.findEntry("m/multime.png").bytes = icon;
				}
				catch (IOException e)
				{
					System.out.println("  note: cannot read icon file");
				}
			}
			// Manager resources go at the root; library resources keep their "_n/" folders.
			jar.prefix = "";
			writeEntries(jarOut, jar);
			for (int i = 0; i < jars.size(); i++)
			{
				writeEntries(jarOut, (ClassEntryList) jars.get(i));
			}
			// The generated MIDLETS list and manifest are added last; writeEntries drops those
			// paths from every input, so each appears once.
			jarOut.putNextEntry(new ZipEntry("META-INF/MIDLETS"));
			jarOut.write(midletList);
			jarOut.closeEntry();
			jarOut.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			jarOut.write(manifestBytes);
			jarOut.closeEntry();
		}
		catch (IOException e)
		{
			System.out.println(e.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (jarOut != null) try
			{
				jarOut.close();
			}
			catch (IOException ignore)
			{
			}
		}
		FileOutputStream out = null;
		try
		{
			// The JAD is the manifest plus jar URL and size; the jar is closed by then, so
			// f.length() is the final size. output/suite.jar yields output/suite.jad with URL
			// "suite.jar".
			String jadName = name.substring(0, name.lastIndexOf('.')) + ".jad";
			System.out.println("creating " + jadName);
			out = new FileOutputStream(jadName);
			out.write(manifestBytes);
			PrintStream print = new PrintStream(out);
			File f = new File(name);
			// The directory part is cut at the last platform separator, else at the last '/' or
			// '\'.
			int pos = name.lastIndexOf(File.separatorChar);
			if (pos == -1)
			{
				pos = name.lastIndexOf('/');
			}
			if (pos == -1)
			{
				pos = name.lastIndexOf('\\');
			}
			if (pos != -1)
			{
				name = name.substring(pos + 1);
			}
			print.println("MIDlet-Jar-URL: " + name);
			print.println("MIDlet-Jar-Size: " + f.length());
		}
		catch (IOException e)
		{
			System.out.println(e.getLocalizedMessage());
			return false;
		}
		finally
		{
			if (out != null) try
			{
				out.close();
			}
			catch (IOException ignore2)
			{
			}
		}
		return true;
	}
	
	private static void writeEntries(ZipOutputStream out,
			ClassEntryList entries) throws IOException
	{
		System.out.println("  " + entries.name);
		try
		{
			for (int i = 0; i < entries.size(); i++)
			{
				ClassEntry entry;
				if ((entry = entries.get(i)).path.equalsIgnoreCase("META-INF/MANIFEST.MF"))
				{
					continue;
				}
				if (entry.path.equalsIgnoreCase("META-INF/"))
				{
					continue;
				}
				if (entry.path.equalsIgnoreCase("META-INF/MIDLETS"))
				{
					continue;
				}
				try
				{
					ZipEntry zipEntry;
					// Class files keep their path; other resources move into the library's folder,
					// so img/a.png in the second library becomes _1/img/a.png.
					if (entry.isClassFile)
					{
						zipEntry = new ZipEntry(entry.path);
					}
					else
					{
						String path = entries.prefix + entry.path;
						zipEntry = new ZipEntry(path);
					}
					out.putNextEntry(zipEntry);
					out.write(entry.bytes);
					out.closeEntry();
				}
				catch (ZipException e)
				{
					System.out.println("    note: " + e.getLocalizedMessage());
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace(System.out);
			throw e;
		}
	}
	
	/**
	 * Writes the list as: a total count, the manager's existing lines, one line per library
	 * MIDlet, the next block of manager lines, then per library a class-name line followed by "."
	 * lines. With 2 manager and 3 library MIDlets the first line is 5.
	 */
	private boolean writeMidletList()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			PrintStream writer = new PrintStream(buffer);
			BufferedReader reader = null;
			int originalCount = 0;
			int addendCount = 0;
			for (int i = 0; i < jars.size(); i++)
			{
				ClassEntryList entries = (ClassEntryList) jars.elementAt(i);
				addendCount += entries.refCount();
			}
			if (jar.findEntry("META-INF/MIDLETS") != null)
			{
				reader = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(jar.findEntry("META-INF/MIDLETS").bytes)));
				// The manager's list starts with its MIDlet count, which also says how many lines
				// to copy in each block.
				originalCount = Integer.parseInt(reader.readLine());
				writer.println(originalCount + addendCount);
				for (int i = 0; i < originalCount; i++)
				{
					writer.println(reader.readLine());
				}
			}
			else
			{
				writer.println(addendCount);
			}
			for (int i = 0; i < jars.size(); i++)
			{
				ClassEntryList entries = (ClassEntryList) jars.elementAt(i);
				for (int j = 0; j < entries.refCount(); j++)
				{
					NameTriple ref;
					// A leading slash is dropped so the icon can be re-rooted: "/icons/g.png" in
					// library 0 is written as "/_0/icons/g.png", and an empty icon as "/".
					String entry = (ref = entries.ref(j)).icon.trim();
					if (entry.startsWith("/"))
					{
						if (entry.length() > 1)
							entry = entry.substring(1).trim();
						else
							entry = "";
					}
					String className = ref.className.trim();
					Hashtable remaps;
					// The remap table is keyed with slashes, so the class name is looked up in that
					// form and written back with dots.
					if ((remaps = entries.mapping).containsKey(className.replace('.', '/')))
					{
						className = ((String) remaps.get(className.replace('.',
								'/'))).replace('/', '.');
					}
					// Fields are MIDlet name, icon path, class name after remapping, and library
					// name, comma separated.
					writer.println(ref.name + ",/" + ((entry != null && entry.length() > 0) ? entries.prefix
							+ entry
							: "") + "," + className + "," + entries.name.trim());
				}
			}
			if (reader != null)
			{
				for (int i = 0; i < originalCount; i++)
				{
					writer.println(reader.readLine());
				}
			}
			for (int i = 0; i < jars.size(); i++)
			{
				ClassEntryList entries = (ClassEntryList) jars.elementAt(i);
				writer.println(classNamesOf(entries));
				// The class line plus refCount-1 dots gives one line per MIDlet; a library with no
				// MIDlets still gets its one class line.
				for (int j = 1; j < entries.refCount(); j++)
				{
					writer.println(".");
				}
			}
			midletList = buffer.toByteArray();
			return true;
		}
		catch (Exception e)
		{
			System.out.println(e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Concatenates each class name in braces, e.g. "{a.b.C}{d.E}".
	 */
	private static String classNamesOf(ClassEntryList entries)
	{
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < entries.classCount(); i++)
		{
			ClassEntry entry;
			JavaClass jclass;
			names.append('{').append((jclass = (entry = entries.classAt(i)).javaClass).getClassName())
					.append('}');
		}
		return names.toString();
	}
	
	private boolean writeManifest()
	{
		try
		{
			// Library data sizes are summed; MIDlet-Data-Size is left out when the total is zero.
			int dataLength = 0;
			for (int i = 0; i < jars.size(); i++)
			{
				dataLength += ((ClassEntryList) jars.elementAt(i)).dataSize;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream writer = new PrintStream(out);
			writer.println("Manifest-Version: 1.0");
			writer.println("MicroEdition-Configuration: "
					+ (MultiME.cldc11 ? "CLDC-1.1" : "CLDC-1.0"));
			writer.println("MicroEdition-Profile: "
					+ (MultiME.midp20 ? "MIDP-2.0" : "MIDP-1.0"));
			writer.println("MIDlet-Name: " + MultiME.midletName);
			writer.println("MIDlet-Icon: /m/multime.png");
			writer.println("MIDlet-Vendor: Example Vendor");
			writer.println("MIDlet-Description: MULTiME MIDlet manager");
			writer.println("MIDlet-Info-URL: http://midlet-manager.example/");
			writer.println("MIDlet-Version: " + jar.version);
			writer.println("MIDlet-1: " + MultiME.midletName
					+ ",/m/multime.png,multime.MultiME");
			if (dataLength != 0)
				writer.println("MIDlet-Data-Size: " + dataLength);
			writer.println("Background: True");
			writer.println("FlipInsensitive: True");
			Vector filter = new Vector();
			for (int i = 0; i < jars.size(); i++)
			{
				ClassEntryList entries;
				String packagePrefix;
				// The folder prefix "_1/" becomes the attribute prefix "_1-", so MIDlet-1 from the
				// second library is written as _1-MIDlet-1.
				String prefix = (packagePrefix = (entries = (ClassEntryList) jars.elementAt(i)).prefix).substring(1,
						packagePrefix.length() - 1)
						+ "-";
				for (int j = 0; j < entries.attributeCount(); j++)
				{
					ManifestAttribute pair = entries.attribute(j);
					// The filter holds prefixed names, so each library's attributes are written
					// once each, under that library's own prefix.
					if (!filter.contains(prefix + pair.name))
					{
						StringBuffer entry;
						(entry = new StringBuffer()).append(prefix).append(pair.name.trim())
								.append(": ").append(pair.value);
						wrapManifestLines(entry);
						writer.println(entry.toString());
						filter.add(prefix + pair.name);
					}
				}
			}
			manifestBytes = out.toByteArray();
			return true;
		}
		catch (RuntimeException e)
		{
			System.out.println(e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Breaks entries over 72 characters with CRLF and a leading space; length grows by 3 per
	 * insert. For 150 characters, breaks go at index 70 and 142, then i reaches 214 and stops.
	 */
	private static void wrapManifestLines(StringBuffer out)
	{
		int length;
		if ((length = out.length()) > 72)
		{
			for (int i = 70; i < length - 2; i += 72, length += 3)
			{
				out.insert(i, "\r\n ");
			}
		}
	}
}
