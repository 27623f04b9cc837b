package unnamed;

import java.util.Hashtable;

import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

/**
 * Useful code manipulation functions. 
 */
public final class BytecodeUtil {

    /**
     * Uses the class remap table to rewrite the method's argument and return types.
     */
    public static String remapMethodDescriptor(final String description, final Hashtable classRemap) {
        // Example: with foo/A mapped to bar/B, "(I[Lfoo/A;)Lfoo/A;" becomes "(I[Lbar/B;)Lbar/B;".
        // A description that does not start with '(' is handled as a single field type. Remap keys
        // and values are slash-separated names.
        if (description.startsWith("(")) {
            String[] remappedArg;
            final StringBuffer returnVal = new StringBuffer();
            returnVal.append('(');

            int index = 1;
            while(description.charAt(index) != ')') {
                remappedArg = remapDescriptorType(description, index, classRemap);
                // Advance by the length of the type as written in the source, not the remapped
                // one, because index walks the source string; "[Lfoo/A;" advances index by 8.
                index += remappedArg[0].length();

                returnVal.append(remappedArg[1]);
            }

            returnVal.append(')');
            // index + 1 steps over the ')' so the return type is read next.
            remappedArg = remapDescriptorType(description, index + 1, classRemap);

            returnVal.append(remappedArg[1]);

            return returnVal.toString();
        } else {
            final String[] returnTypes = remapDescriptorType(description, 0, classRemap);
            return returnTypes[1];
        }
    }

    /**
     * Check if a ClassGen object is the specified class or a subclass of it.  Works by following the
     * superclass hierarchy through the known classes and checking the class names on the way.
     * 
     * @param  classGen	 the class to check against
     * @param  className the name of the superclass to search the hierarchy for
     * @param  classList the list of all known classes
     * @param  classRemap the current classname remap hashtable
     */
    public static boolean extendsClass(final ClassGen classGen, final String className, final ClassEntryList classList, final Hashtable classRemap) {
        // Recursion ends here when findClass knows no class for the superclass name. A chain that
        // leaves the known classes yields false unless a name on the way already matched.
        if (classGen == null) {
            return false;
        }

        String thisClass = classGen.getClassName();
        String superClass = classGen.getSuperclassName();

        // The lookup uses the slash form; the names compared against className below are in dot
        // form.
        if (classRemap.containsKey(thisClass.replace('.', '/'))) {
            thisClass = ((String)classRemap.get(thisClass.replace('.', '/'))).replace('/', '.');
        }
        if (classRemap.containsKey(superClass.replace('.', '/'))) {
            superClass = ((String)classRemap.get(superClass.replace('.', '/'))).replace('/', '.');
        }

        // The comparison ignores case, unlike the exact match in findClass.
        if (thisClass.equalsIgnoreCase(className) || superClass.equalsIgnoreCase(className)) {
            return true;
        } else {
            final ClassGen superClassGen = findClass(superClass, classList, classRemap);
            return extendsClass(superClassGen, className, classList, classRemap);
        }
    }

    /**
     * Replaces an Instruction with another.  This function makes sure that exception handling is not disturbed.
     * 
     * @param gen    the MethodGen that the replacement is being made in (used for exception handling)
     * @param list   the InstructionList that the replacement is being made in
     * @param oldIns the old instruction to be replaced in the InstructionList
     * @param newIns the new instruction to replace the old instruction
     *
     * @return a pointer to newIns (the new instruction)
     */
    public static InstructionHandle replaceInstruction(final MethodGen gen, final InstructionList list, final InstructionHandle oldIns, final Instruction newIns) {
        final CodeExceptionGen[] exceptions = gen.getExceptionHandlers();
        // The new instruction is inserted before oldIns is removed, so exception entries and
        // branch targeters have a handle to move to.
        final InstructionHandle newInstruction = list.append(oldIns, newIns);

        for(int i = 0; i < exceptions.length; i++) {
            final CodeExceptionGen entry = exceptions[i];
            // Entries are moved before the removal; otherwise they would still point at a handle
            // that is no longer in the list.
            if (entry.getStartPC() == oldIns) {
                entry.setStartPC(newInstruction);
            }

            if (entry.getEndPC() == oldIns) {
                entry.setEndPC(newInstruction);
            }
        }   

        try {
            list.delete(oldIns);
        } catch (final TargetLostException e) {
            final TargetLostException lostException = e;

            // TargetLostException lists the handles that were still targeted; each targeter is
            // pointed at newInstruction so no branch is left on the removed instruction.
            final InstructionHandle[] targets = lostException.getTargets();
            for(int i = 0; i < targets.length; i++) {
                final InstructionTargeter[] targeters = targets[i].getTargeters();

                for (int j = 0; j < targeters.length; j++) {
                    targeters[j].updateTarget(targets[i], newInstruction);
                }
            }
        }

        return newInstruction;
    }

    /**
     * This function replaces an instruction with a whole list of instructions.  It makes sure that exception handling
     * is taken into account.  Exception ranges that end at oldIns are made to end at the last instruction in the list;
     * branches that reference oldIns are redirected to the returned instruction.
     *
     * @param gen    the MethodGen that the replacement is being made in (used for exception handling)
     * @param list   the InstructionList that the replacement is being made in
     * @param oldIns the old instruction to be replaced in the InstructionList
     * @param newIns the new list of instructions to put in place of oldIns
     *
     * @return a pointer to the first member of newIns (the new instruction)
     */
    public static InstructionHandle replaceWithInstructions(final MethodGen gen, final InstructionList list, final InstructionHandle oldIns, final InstructionList newIns) {    	
        final CodeExceptionGen[] exceptions = gen.getExceptionHandlers();
        // The handles are read before newIns is inserted into list. newIns must hold at least one
        // instruction if an exception entry references oldIns, or the array index below is out of
        // range.
        final InstructionHandle[] newInstructions = newIns.getInstructionHandles();

        //modify the exception table to account for the new instructions
        for(int i = 0; i < exceptions.length; i++) {
            final CodeExceptionGen entry = exceptions[i];
            if (entry.getStartPC() == oldIns) {
                entry.setStartPC(newInstructions[0]);
            }

            if (entry.getEndPC() == oldIns) {
                entry.setEndPC(newInstructions[newInstructions.length - 1]);
            }
        }   

        // The returned first handle becomes the branch target below, so anything the replacement
        // pushes before its call always runs.
        final InstructionHandle newInstruction = list.insert(oldIns, newIns);

        try {
            list.delete(oldIns);
        } catch (final TargetLostException e) {
            final TargetLostException lostException = e;

            final InstructionHandle[] targets = lostException.getTargets();
            for(int i = 0; i < targets.length; i++) {
                final InstructionTargeter[] targeters = targets[i].getTargeters();

                for (int j = 0; j < targeters.length; j++) {
                    targeters[j].updateTarget(targets[i], newInstruction);
                }
            }
        }

        return newInstruction;
    }

    /**
     * This function replaces occurrences of oldString with newString in src, then
     * returns the result.  Only the first character of each match is removed, so
     * oldString is expected to be a single character.
     *
     * @param src       The source string to use
     * @param oldString The string that should be removed
     * @param newString The string that should take its place
     *
     * @return          The new string
     */
    public static String replaceString(String src, final String oldString, final String newString) {
        int index = 0;  //the index to start the indexOf from
        int newIndex = 0; //the index that the next indexOf starts from (in case there are multiple replacements in the string)

        // Example: replaceString("(I)V", ")", "Ljava/lang/String;)") yields
        // "(ILjava/lang/String;)V".
        while((index = src.indexOf(oldString, newIndex)) != -1) {
            src =   src.substring(0, index) +
            		newString +
            		src.substring(index + 1);

            // The search resumes after the inserted text, so a newString that itself contains
            // oldString, as in the example above, is not matched again and the loop ends.
            newIndex = index + newString.length();
        }

        return src;
    }

    /**
     * Reads one field type starting at index and returns a pair. [0] is the type exactly as
     * written in src, which the caller uses to advance; [1] is the same type with its class name
     * remapped. Each '[' recurses once, so "[[Lfoo/A;" gives "[[Lbar/B;" when foo/A maps to bar/B.
     * Any other character is taken as a one-letter primitive type. A class type needs its closing
     * ';' in src.
     */
    private static String[] remapDescriptorType(final String src, final int index, final Hashtable classRemap) {
        final String[] ret = new String[2];

        if (src.charAt(index) == '[') {
            final String[] remapped = remapDescriptorType(src, index + 1, classRemap);

            ret[0] = "[" + remapped[0];
            ret[1] = "[" + remapped[1];

            return ret;
        } else if (src.charAt(index) == 'L') {
            // The class name is looked up as written in the descriptor, which is the slash form.
            String objName = src.substring(index + 1, src.indexOf(';', index));
            final String newName;

            if (classRemap.containsKey(objName)) {
                newName = (String)classRemap.get(objName);
            } else {
                newName = objName;
            }

            ret[0] = "L" + objName + ";";
            ret[1] = "L" + newName + ";";
        } else {
            ret[0] = src.substring(index, index + 1);
            ret[1] = ret[0];
        }

        return ret;
    }

    /**
     * Returns the classGen of the first known class whose remapped name equals name exactly, or
     * null when none does. extendsClass relies on that null to stop.
     */
    private static ClassGen findClass(final String name, final ClassEntryList classList, final Hashtable classRemap) {
        ClassEntry entry;
        String className;

        for(int i = 0; i < classList.classCount(); i++) {
            entry = classList.classAt(i);	
            className = entry.javaClass.getClassName();

            //the class name is remapped just like in extendsClass
            if (classRemap.containsKey(className.replace('.', '/'))) {
                className = ((String)classRemap.get(className.replace('.', '/'))).replace('/', '.');
            }

            if (className.equals(name)) {
                return entry.classGen;
            }
        }

        return null;
    }

    /**
     * Find a particular UTF-8 constant in the constant pool and return the constant pool index.
     * 
     * @param name		the string to look for
     * @param cp		the class's ConstantPool
     * 
     * @return i		the index of the constant, or <code>-1</code> for no match
     */
    public static int findUtf8Index(final String name, final ConstantPoolGen cp) {
        ConstantUtf8 entry;

        // Returns the first matching index; every entry of the pool is scanned.
        for(int i = 0; i < cp.getSize(); i++) {
            if (cp.getConstant(i) instanceof ConstantUtf8) {
                entry = (ConstantUtf8)cp.getConstant(i);

                if (entry.getBytes().equals(name)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Remap a class name (dot separated).
     * 
     * @param className  the class name to remap
     * @param classRemap the hashtable name-remap registry
     */
    public static String remapClassName(String className, final Hashtable classRemap) {
        // Example: with a/B mapped to c/D, "a.B" becomes "c.D". A name without an entry comes back
        // unchanged.
        if (classRemap.containsKey(className.replace('.', '/'))) {
            className = ((String)classRemap.get(className.replace('.', '/'))).replace('/', '.');
        }

        return className;
    }

    /**
     * Get a constant UTF-8 string from the constant pool.
     * 
     * @param cp		the constant pool
     * @param i			the index of the string (0 for null)
     */
    public static String getUtf8(final ConstantPoolGen cp, final int i) {	
        // Index 0 stands for "no string". Any other index must refer to a ConstantUtf8 entry, or
        // the cast throws ClassCastException.
        if (i != 0) {
            return ((ConstantUtf8)cp.getConstant(i)).getBytes();
        } else {
            return null;
        }
    }

    /**
     * Emit instructions to initialize all applicable fields to their default value
     *
     * @param factory the instruction factory to create putfield/putstatic instructions
     * @param list    the instructionlist to append the statements to
     * @param fields	the list of fields that should be initialized
     * @param isStatic if true, then initialize only static fields
     * @param className the name of the class being added to
     * @param constantPool the constant pool of the class containing className
     */
    public static void emitFieldInitializers(final InstructionFactory factory, final InstructionList list, final Field[] fields, final boolean isStatic, final String className, final ConstantPoolGen constantPool) {
        Field f;
        Type t;

        for(int i = 0; i < fields.length; i++) {
            f = fields[i];

            if (f.isStatic() && !f.isFinal() && (f.isPublic() || !isStatic)) {
                t = f.getType();

                // The literal's Java type selects what PUSH emits: 0l gives a long, 0.0 a double,
                // 0.0f a float, and int 0 the int-sized types. The pushed value must fit the
                // field's type, or the store that follows fails verification.
                if (t instanceof ReferenceType) {
                    list.append(InstructionConstants.ACONST_NULL);
                } else if (t == Type.BOOLEAN) {
                    list.append(new PUSH(constantPool, false));	
                } else if (t == Type.BYTE) {
                    list.append(new PUSH(constantPool, 0));	
                } else if (t == Type.CHAR) {
                    list.append(new PUSH(constantPool, 0));	
                } else if (t == Type.DOUBLE) {
                    list.append(new PUSH(constantPool, 0.0));	
                } else if (t == Type.FLOAT) {
                    list.append(new PUSH(constantPool, 0.0f));							
                } else if (t == Type.INT) {
                    list.append(new PUSH(constantPool, 0));	
                } else if (t == Type.LONG) {
                    list.append(new PUSH(constantPool, 0l));
                } else if (t == Type.SHORT) {
                    list.append(new PUSH(constantPool, 0));
                }

                // 179 is putstatic
                list.append(factory.createFieldAccess(className, f.getName(), f.getType(), (short) 179));	
            }
        }
    }

    /**
     * Clones a given method in a class, but changes its name and access flags
     * to specified values.
     *
     * @param method the original method to clone
     * @param className the name of the class that the original method resides in
     * @param cp  the ConstantPoolGen of the class that the method lives in
     * @param newName the new name of the clone method
     * @param access the method access flags of the clone
     *
     * @return the Method object denoting the clone
     */
    public static Method rebuildMethod(final Method method, final String className, final ConstantPoolGen cp, final String newName, final int access) {
        // The clone is built from a MethodGen of method, with only the name and access changed.
        // Callers here pass 9 (public 1 plus static 8) and 1 (public). cp must be the pool of the
        // class the method came from.
        final MethodGen originalGen = new MethodGen(method, className, cp);

        originalGen.setAccessFlags(access);
        originalGen.setName(newName);

        final Method m = originalGen.getMethod();

        return m;
    }

}
