package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import mm.MultiME;

/**
 * Hands out new, unused names inside a package.
 * Names are forced to lower case unless 'allowMixed' is set.
 */
public final class NameAllocator {

    /** Names collected from the classes and not yet claimed. */
    private Vector packages = new Vector();
    /** Every name seen so far. */
    private Vector allPackages = new Vector();

    /** Hashtable of last-used naming counters */
    private Hashtable counters = new Hashtable();

    /**
     * Memorizes the class names of all entries in the list.
     */
    public final void collectPackages(ClassEntryList list) {
        for (int index = 0; index < list.classCount(); index++) {
            ClassEntry entry = list.classAt(index);
            // The full class name is stored, not the part before the last dot.
            addPackage(entry.javaClass.getClassName());
        }
    }

    /**
     * @return The part of <code>className</code> before the last dot,
     * or an empty string if there is none.
     */
    public static String packageOf(String className) {
        int end = className.lastIndexOf('.');

        if (end == -1) {
            // Top level package.
            return "";
        }

        return className.substring(0, end);
    }

    /**
     * Memorizes a package name.
     */
    private void addPackage(String packageName) {
        // Every method lower-cases the same way so lookups match the stored form, e.g. "Foo.Bar"
        // and "foo.bar" are the same name.
        if (!MultiME.allowMixed) {
            //Force lower case;
            packageName = packageName.toLowerCase();
        }

        // A name stays in allPackages even after removePackage drops it from packages.
        if (!packages.contains(packageName)) {
            packages.add(packageName);
            allPackages.add(packageName);
        }
    }

    /**
     * Removes a package name.
     */
    public final void removePackage(String packageName) {
        if (!MultiME.allowMixed) {
            //Force lower case;
            packageName = packageName.toLowerCase();
        }

        packages.remove(packageName);
    }

    /**
     * @param packageName A package name.
     */
    public final void addSeenPackage(String packageName) {
        if (!MultiME.allowMixed) {
            //Force lower case;
            packageName = packageName.toLowerCase();
        }

        allPackages.add(packageName);
    }

    public final boolean hasPackage(String packageName) {
        if (!MultiME.allowMixed) {
            //Force lower case;
            packageName = packageName.toLowerCase();
        }

        return packages.contains(packageName);
    }

    public final boolean isSeenPackage(String packageName) {
        if (!MultiME.allowMixed) {
            //Force lower case;
            packageName = packageName.toLowerCase();
        }

        return allPackages.contains(packageName);
    }


    /**
     * Constructs a new, not yet seen name inside the given package.
     * @return the next available name prefixed with the package.
     */
    public final String allocateName(String packageName) {
        // An empty package gives the bare suffix with no dot. For "a.b", the first call gives
        // "a.b.b".
        return packageName + (packageName.equals("") ? "" : ".") + nextSuffix(packageName);
    }



    /**
     * The counter is kept per package, so later calls resume after the last number used. The
     * returned name is not recorded as seen here.
     */
    private String nextSuffix(String packageName) {
        // For each packageName(package name usually) we remember a counter 
        int number;

        Integer counter = (Integer) counters.get(packageName);

        if (counter == null) {
            number = 1;
        } else {
            number = counter.intValue();
        }

        StringBuffer newPackage = new StringBuffer();
        do {
            // Digits are letters with 'a' as zero: 1 gives "b", 25 gives "z", 26 gives "ba". A
            // lone "a" is never produced.
            int value = number++;
            newPackage.delete(0, newPackage.length()); // empty it...
            // build the letter sequence
            final int BASE = 26; // Alphabet count.
            final char START_CHAR = 'a';

            do {
                newPackage.insert(0, (char) (START_CHAR + (value % BASE)));
                value /= BASE;
            } while (value != 0);
        } while (isSeenPackage(packageName + (packageName.equals("") ? "" : ".") + newPackage.toString()));
        // The stored number is already one past the number just used.
        counters.put(packageName, new Integer(number));

        return newPackage.toString();
    }


}
