package unnamed;

import java.util.Hashtable;

import mm.MultiME;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;

/**
 * Rewrites calls to MIDP functions in applications to use the MultiME replacements instead.
 */
public final class MultiMeCallRewriter {

    /**
     * The hashtable containing a registry of class name remaps.
     */
    private Hashtable remap;

    /**
     * Creates a new MultiMeCallRewriter object which uses the given remap hashtable.
     */
    public MultiMeCallRewriter(final Hashtable remap) {
        this.remap = remap;
    }

    /**
     * Scans all classes for reads of System.out and for invocations of methods
     * of MIDP classes that the pipeline replaces, then rewrites them to point to the replacement.
     *
     * @param classList  	list of all known class entries
     */
    public final void patchAll(final ClassEntryList classList) {
        // Every known class is visited. A class with no matching instruction is left as it is,
        // because patchMethod returns null for each of its methods.
        for(int i = 0; i < classList.classCount(); i++) {
            patchClass(classList.classAt(i), classList);
        }	
    }

    /**
     * Rewrites any bytecode instructions in the specified class that call into replaced
     * MIDP classes.  These calls are rewritten to the MultiME
     * helper method.  This function calls <code>patchMethod</code> on all methods in
     * the class and replaces the ones that were rewritten.
     * 
     * @param classEntry  the ClassEntry to operate on
     * @param classList   list of all known class entries
     */
    private void patchClass(final ClassEntry classEntry, final ClassEntryList classList) {
        final ClassGen gen = classEntry.classGen;
        final ConstantPoolGen cp = gen.getConstantPool();
        final InstructionFactory factory = new InstructionFactory(cp);
        String className = gen.getClassName();
        String superClass = gen.getSuperclassName();

        // className is used in its remapped dot form, both as the MethodGen class name and as the
        // caller name that redirectCall pushes.
        if (remap.containsKey(className.replace('.', '/'))) {
            className = ((String)remap.get(className.replace('.', '/'))).replace('/', '.');
        }
        if (remap.containsKey(superClass.replace('.', '/'))) {
            superClass = ((String)remap.get(superClass.replace('.', '/'))).replace('/', '.');	
        }

        BytecodeUtil.extendsClass(gen, "javax.microedition.lcdui.Canvas", classList, remap);

        final Method methods[] = gen.getMethods();

        Method newMethod;

        for(int i = 0; i < methods.length; i++) {
            // A method is replaced only when patchMethod returns a rewritten one. On null,
            // including after an exception, the original stays.
            newMethod = patchMethod(methods[i], factory, className, cp, gen, classList);

            if (newMethod != null) {
                gen.replaceMethod(methods[i], newMethod); 
            }
        }
    }

    /**
     * Rewrites any bytecode instructions in the specified method that call into replaced
     * MIDP classes.  These calls are rewritten to the MultiME
     * helper method.  This function is called by <code>patchClass(ClassEntry, ClassEntryList)</code>.
     * In Canvas subclasses it also redirects calls to keyPressed()/keyReleased()/keyRepeated()
     * to their __ copies.
     * 
     * @param method   the method to rewrite
     * @param factory  the InstructionFactory for the class that the method lives in
     * @param className  the name of the class that the method lives in (convenience)
     * @param cp  the ConstantPoolGen of the class that the method lives in
     * @param gen  the classGen the the method lives in
     * @param classList  the list of all known classes (for hierarchy checking)
     * 
     * @return the rewritten method, or <code>null</code> if the method doesn't need to be rewritten
     */
    private Method patchMethod(final Method method, final InstructionFactory factory, final String className, final ConstantPoolGen cp, final ClassGen gen, final ClassEntryList classList) {
        try {
            final MethodGen mgen = new MethodGen(method, className, cp);
            final InstructionList ilist = mgen.getInstructionList();

            boolean needsFlush = false;	//does the InstructionList need to be rewritten?

            if (ilist != null) {
                // The handles are taken once before any rewrite, so instructions that a
                // replacement inserts are not visited again in this loop.
                final InstructionHandle[] handles = ilist.getInstructionHandles();		

                for(int i = 0; i < handles.length; i++) {
                    final InstructionHandle handle = handles[i];
                    final Instruction instruction = handle.getInstruction();
                    boolean push = false;
                    boolean rewrite = false;
                    String iclass = null, iface = null, sig = null;

                    if (instruction instanceof GETSTATIC ) {
                        final GETSTATIC inv = (GETSTATIC)instruction;

                        final ReferenceType ref = inv.getReferenceType(cp);

                        if (ref instanceof ObjectType) {
                            final ObjectType obj = (ObjectType)ref;
                            final String refClass = obj.getClassName();

                            if (refClass.equals("java.lang.System")) {
                                if (inv.getFieldName(cp).equals("out")) {
                                    // The stack is unchanged because both fields are PrintStream;
                                    // later println calls still find their receiver.
                                    final int outIndex = cp.addFieldref("multime.MultiME", "out", "Ljava/io/PrintStream;");
                                    BytecodeUtil.replaceInstruction(mgen, ilist, handle, new GETSTATIC(outIndex));
                                    needsFlush = true;
                                }
                            }
                        }
                    } else if (instruction instanceof InvokeInstruction && ((InvokeInstruction)instruction).getReferenceType(cp) instanceof ObjectType) {
                        final InvokeInstruction inv = (InvokeInstruction)instruction;
                        // Calls on an array, such as clone(), are passed over by the test above;
                        // the receiver here is always an ObjectType.
                        final ObjectType obj = (ObjectType)inv.getReferenceType(cp);
                        iclass = obj.getClassName();
                        iface = inv.getMethodName(cp);
                        sig = inv.getSignature(cp);

                        if (iclass.equals("javax.microedition.rms.RecordStore") && (iface.equals("openRecordStore") || iface.equals("listRecordStores") || iface.equals("deleteRecordStore")) ||
                                iclass.equals("javax.microedition.lcdui.Image") && iface.equals("createImage") && sig.equals("(Ljava/lang/String;)Ljavax/microedition/lcdui/Image;")) {
                            // Redirect to MultiME, passing the calling class name as an extra argument
                            rewrite = true;
                            push = true;
                            iclass = "multime.MultiME";
                            // Example: "(Ljava/lang/String;Z)Ljavax/microedition/rms/RecordStore;"
                            // becomes
                            // "(Ljava/lang/String;ZLjava/lang/String;)Ljavax/microedition/rms/RecordStore;".
                            // This matches the caller name that redirectCall pushes after the
                            // original arguments.
                            sig = BytecodeUtil.replaceString(sig, ")", "Ljava/lang/String;)");
                        } else if (iclass.equals("javax.microedition.io.Connector") && MultiME.trafficEnabled && 
                                (iface.equals("open") || iface.equals("openDataInputStream") || iface.equals("openDataOutputStream") || iface.equals("openInputStream") || iface.equals("openOutputStream"))) {
                            // Redirect Connector calls to FakeConnector
                            rewrite = true;
                            push = false;
                            // The descriptor is kept, so multime.io.FakeConnector must declare
                            // static methods with the same names and descriptors. This branch
                            // applies only while MultiME.trafficEnabled is set.
                            iclass = "multime.io.FakeConnector";
                        } else if (iclass.equals("javax.microedition.lcdui.Graphics") && (iface.equals("drawString") || iface.equals("drawSubstring"))) {
                            // Graphics.drawString[Substring] is mapped to FakeGraphics, but rewrite is not set here
                            push = false;
                            iclass = "multime.FakeGraphics";
                            // Example: "(Ljava/lang/String;III)V" becomes
                            // "(Ljavax/microedition/lcdui/Graphics;Ljava/lang/String;III)V", with
                            // the receiver as first parameter.
                            sig = BytecodeUtil.replaceString(sig, "(", "(Ljavax/microedition/lcdui/Graphics;");
                        } else if (iclass.equals("javax.microedition.lcdui.Font") && (iface.equals("getHeight") || iface.equals("charsWidth") || iface.equals("charWidth") || iface.equals("getBaselinePosition") || iface.equals("stringWidth") || iface.equals("substringWidth"))) {
                            // Font metrics are mapped to FakeGraphics, but rewrite is not set here
                            push = false;
                            iclass = "multime.FakeGraphics";
                            sig = BytecodeUtil.replaceString(sig, "(", "(Ljavax/microedition/lcdui/Font;");
                        } else if (iclass.equals("java.lang.Class") && (iface.equals("getResourceAsStream"))) {
                            // Redirect to MultiME, passing the Class and the calling class name
                            rewrite = true;
                            push = true;
                            iclass = "multime.MultiME";
                            sig = BytecodeUtil.replaceString(sig, ")", "Ljava/lang/String;)");
                            // getResourceAsStream is an instance call, so the Class receiver
                            // already on the stack becomes the first argument of the static
                            // replacement. "(Ljava/lang/String;)Ljava/io/InputStream;" becomes
                            // "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;)Ljava/io/InputStream;".
                            sig = BytecodeUtil.replaceString(sig, "(", "(Ljava/lang/Class;");
                        } else if ((instruction instanceof INVOKEVIRTUAL || instruction instanceof INVOKESPECIAL) && BytecodeUtil.extendsClass(gen, "javax.microedition.lcdui.Canvas", classList, remap) && !gen.getClassName().equals("javax.microedition.lcdui.Canvas")) {
                            // In Canvas subclasses, key handler calls go to the __ copies
                            if (iface.equals("keyPressed") || iface.equals("keyRepeated") || iface.equals("keyReleased")) {
                                if (remap.containsKey(iclass)) {
                                    iclass = (String)remap.get(iclass);
                                }

                                InvokeInstruction copy;
                                // The "__" methods are the copies that KeyHookInjector adds to
                                // Canvas subclasses. The call keeps its descriptor and its invoke
                                // kind, so the operand stack is as before.
                                int methodIndex = cp.addMethodref(iclass, "__" + iface, sig);

                                if (instruction instanceof INVOKEVIRTUAL) {
                                    copy = new INVOKEVIRTUAL(methodIndex);
                                } else {
                                    copy = new INVOKESPECIAL(methodIndex);
                                }

                                // This branch replaces the instruction itself and leaves rewrite
                                // false, so redirectCall is not used here.
                                BytecodeUtil.replaceInstruction(mgen, ilist, handle, copy); 
                                needsFlush = true;
                            }
                        }
                    }

                    if (rewrite) {
                        redirectCall(className, iclass, mgen, ilist, cp, handle, iface, sig, push);
                        needsFlush = true;
                    }
                }
            }

            // Untouched methods return null, so patchClass keeps the original.
            if (!needsFlush) {
                return null;
            }

            // Done messing with the code, let's flush
            mgen.setMaxStack();
            mgen.setMaxLocals();
            final Method m = mgen.getMethod();
            ilist.dispose();
            return m;
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
        return null;
    }
    
    /**
     * This function will rewrite the instruction that calls a class method in a MIDP classfile
     * that we override with a static method call to some other class in the multime package structure.
     * 
     * @param className  the name of the class whose method we're rewriting
     * @param iclass 	the name of the class that we replace the method's class with
     * @param gen		the MethodGen to operate on
     * @param instr		the InstructionList to operate on
     * @param cp		the constant pool of the class containing className
     * @param currHandle the pointer to the current Instruction (in a read iteration)
     * @param methodName the name of the method to invoke from iclass
     * @param args		the descriptor of the method to invoke from iclass
     * @param addClassArg  if true, this function will push the classname of caller onto the stack (as a constant pool string)
     */
    private static void redirectCall(final String className, final String iclass, final MethodGen gen, final InstructionList instr, final ConstantPoolGen cp, final InstructionHandle currHandle, final String methodName, final String args, final boolean addClassArg) {
        int methodIndex;

        InstructionList replacement = new InstructionList();

        // The class name constant is pushed after the original arguments, so it becomes the last
        // argument and matches the trailing String in the rewritten descriptor. Example: a
        // className of "Game" adds a push of the string "Game" before the static call.
        if (addClassArg) {
            replacement.append(new PUSH(cp, className));
        }

        try {
            methodIndex = cp.addMethodref(iclass, methodName, args);
            replacement.append(new INVOKESTATIC(methodIndex));
            // Branches to the old call now reach the first handle of replacement, so the pushed
            // class name is never skipped.
            BytecodeUtil.replaceWithInstructions(gen, instr, currHandle, replacement);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }	

}
