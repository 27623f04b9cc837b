package unnamed;

import java.util.Hashtable;

import mm.MultiME;

/**
 * Gives every class a name not yet seen, then runs the rewrite steps in a fixed order.
 */
public final class Pipeline {

    private NameAllocator allocator;
    private Hashtable mapping;

    public Pipeline(NameAllocator allocator) {
        mapping = new Hashtable();
        this.allocator = allocator;

    }

    private void addMapping(String from, String to) {
        // Both sides are stored slash-separated, e.g. "a.b.C" becomes "a/b/C", to match
        // constant-pool class names.
        mapping.put(from.replace('.', '/'), to.replace('.', '/'));
    }

    public final void obfuscate(ClassEntryList entries, ClassEntryList leaveAsIsClasses) {
        System.out.println("  " + entries.name);


        // initialise the obfuscation mapping with display / midlet information
        addMapping("javax.microedition.lcdui.Display", MultiME.fakeDisplayClass);
        addMapping("javax.microedition.midlet.MIDlet", MultiME.fakeMidletClass);
        addMapping("com.vodafone.midlet.ResidentMIDlet", "multime.FakeResidentMIDlet");

        // iterate through each class, rebuilding the mapping if required.
        for (int index = 0; index < entries.classCount(); index++) {
            ClassEntry entry = entries.classAt(index);
            String packageName = entry.javaClass.getClassName();

            // The first class to use a collected, unclaimed name keeps it. Any later class with
            // that name gets a fresh name in the same package.
            if (allocator.isSeenPackage(packageName)) {
                // used already
                if (allocator.hasPackage(packageName)) {
                    // keep it!
                    allocator.removePackage(packageName);
                } else {
                    packageName = allocator.allocateName(NameAllocator.packageOf(packageName));
                    // put it in the mapping.
                    addMapping(entry.javaClass.getClassName(), packageName);

                }


            }
            // The final name, kept or new, is recorded so later classes and allocations avoid it.
            allocator.addSeenPackage(packageName);
        }

        entries.mapping = mapping;

        // pass it to the remapper
        Remapper remapper = new Remapper(mapping);
        // This must come first, because the later steps read entry.classGen, which remapEntries
        // sets.
        remapper.remapEntries(entries);

        KeyHookInjector injector = new KeyHookInjector(mapping);

        injector.patchAll(entries);

        MultiMeCallRewriter rewriter = new MultiMeCallRewriter(mapping);

        rewriter.patchAll(entries);


        // patch reinitClass / cleanClass of the ClassManager.
        ClassManagerPatcher patcher = new ClassManagerPatcher(mapping);

        patcher.patchClassManager(entries, leaveAsIsClasses);

        // update the paths

        Remapper.updatePaths(entries);
    }

}
