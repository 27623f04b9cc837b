package unnamed;

import java.util.Hashtable;

import mm.MultiME;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Type;

/**
 * Inject Canvas key hooks into the MID.
 */
public final class KeyHookInjector {

    /**
     * The hashtable containing a registry of class name remaps.
     */
    private Hashtable remap;

    /**
     * The canonical list of key method names (so we can check these below).
     */
    private static final String[] keyNames = {
        "keyPressed",
        "keyRepeated",
        "keyReleased"
    };

    /**
     * The canonical list of key method signatures (so we can check these below).
     */
    private static final String[] keyDescriptors = {
        "(I)V",
        "(I)V",
        "(I)V"
    };

    /**
     * Creates a new KeyHookInjector object which has a remapping hashtable.
     */
    public KeyHookInjector(final Hashtable remap) {
        this.remap = remap;
    }

    /**
     * Patches the class initializer and injects the hook methods into every known class.
     *
     * @param classList     the list of all known classes
     */
    public final void patchAll(final ClassEntryList classList) {
        // Every known class gets a class initializer. The other hooks depend on the class's interface
        // flag and on whether it extends Canvas.
        for(int i = 0; i < classList.classCount(); i++) {
            patchClass(classList.classAt(i), classList);
        }   
    }

    /**
     * Remaps the class names of the specified class, checks whether it extends Canvas
     * or the MultiME MIDlet class, and patches it.
     *
     * @param classEntry  the class to check
     * @param classList   the list of all known classes
     */
    private void patchClass(final ClassEntry classEntry, final ClassEntryList classList) {
        final ClassGen gen = classEntry.classGen;
        String className = gen.getClassName();
        String superClass = gen.getSuperclassName();
        final ConstantPoolGen cp = gen.getConstantPool();

        // The remapped dot-form names are used in all generated code: className as the owner,
        // superClass as the target of stub calls.
        if (remap.containsKey(className.replace('.', '/'))) {
            className = ((String)remap.get(className.replace('.', '/'))).replace('/', '.');
        }
        if (remap.containsKey(superClass.replace('.', '/'))) {   
            superClass = ((String)remap.get(superClass.replace('.', '/'))).replace('/', '.');
        }

        // Key hooks are only added to subclasses of Canvas
        final boolean isCanvas = BytecodeUtil.extendsClass(gen, "javax.microedition.lcdui.Canvas", classList, remap);
        final boolean isMIDlet = BytecodeUtil.extendsClass(gen, MultiME.fakeMidletClass, classList, remap);

        try {
            // A RuntimeException stops the remaining steps for this class only. Changes already
            // made to gen stay, and the remaining classes are still patched.
            patchClassInit(superClass, className, gen, cp, classList, isCanvas, isMIDlet);
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }	
    }

    /**
     * Search methods for a particular method name, and return it.  If more than one is
     * found, the first match is returned.
     * 
     * @param  m           the method array to search
     * @param  name		the name of the method to find.
     * @param  signature   the signature of the method to find.  If <code>null</code>,
     *                     the signature check is ignored.
     * 
     * @return			the Method or <code>null</code> if no match was found
     */
    private static Method findMethod(final Method[] m, final String name, final String signature) {
        Method me;
        for(int i = 0; i < m.length; i++) {
            me = m[i];

            if (me.getName().equals(name)) {
                if (signature == null || me.getSignature().equals(signature)) {
                    return m[i];
                }
            }
        }

        return null;
    }

    /**
     * Adds or extends the class initializer (&lt;clinit&gt;) method.  Unless the class's
     * interface flag is set, it also adds a public static copy of the initializer, hooks
     * commandAction(), adds the key hooks to Canvas subclasses and adds a routine that
     * resets the fields to default values.
     * 
     * @param superClass the name of the superclass of this class
     * @param className	the name of the ClassEntry that is being operated on
     * @param gen	   	the classGen object representing the class
     * @param cp      	shortcut to the class's ConstantPoolGen
     * @param classList A list of all known classes
     * @param isCanvas  Is this class a subclass of Canvas?  Convenience method call
     * @param isMIDlet  Is this class a subclass of the MultiME MIDlet class? (not used)
     */
    private void patchClassInit(final String superClass, final String className, final ClassGen gen, final ConstantPoolGen cp, final ClassEntryList classList, final boolean isCanvas, final boolean isMIDlet) {
        Method method;
        final InstructionFactory factory = new InstructionFactory(gen);

        // This array is taken before <clinit> is replaced, and it is the one searched for
        // commandAction below.
        final Method methods[] = gen.getMethods();

        // Replace <clinit> with a version that notifies MultiME, or add one
        Method newClinit;

        // <clinit> is looked up without a signature check, since a class holds only one.
        if ((method = findMethod(methods, "<clinit>", null)) == null) {
            newClinit = buildClinit(factory, className, gen, cp, null);
            gen.addMethod(newClinit);
        } else {
            newClinit = buildClinit(factory, className, gen, cp, method);
            gen.replaceMethod(method, newClinit);
        }

        // newClinit is built first so that the public static copy made below (access 9) also
        // contains the classLoaded call.
        if (!gen.isInterface()) {
            //public static copy of the new class initializer
            gen.addMethod(BytecodeUtil.rebuildMethod(newClinit, className, cp, "staticClinitSuperClone", 9));

            //let MultiME.previewCommandAction() see commandAction() calls first
            if ((method = findMethod(methods, "commandAction", "(Ljavax/microedition/lcdui/Command;Ljavax/microedition/lcdui/Displayable;)V")) != null) {
                // The descriptor must match exactly; commandAction overloads with other parameters
                // are left alone.
                final Method commandAction = buildPreviewCommandHook(factory, className, cp, method);
                gen.replaceMethod(method, commandAction);
            }

            if (isCanvas) {
                // The superClass passed on is the remapped name, which the stubs call.
                addKeyHooks(factory, className, superClass, gen, cp);	
            }

            // Add a routine that sets the class's fields back to default values
            gen.addMethod(buildStaticCleaner(factory, className, gen, cp));
        }
    }

    /**
     * Builds a class initializer that does two things:
     * <ul>
     *	<li>notifies MultiME that the class has been loaded (unless the class's interface flag is set).</li>
     *  <li>runs the original class initializer if one is already present.</li>
     * </ul>
     *
     * @param factory	the InstructionFactory to use to create bytecode instructions
     * @param className the name of the ClassEntry that is being operated on
     * @param gen	   	the classGen object representing the class
     * @param cp		shortcut to the class's ConstantPoolGen
     * @param method	the original Method in the classfile, or null if there is no clinit by default
     *
     * @return			the rebuilt method object, or <code>null</code> on failure
     */
    private static Method buildClinit(final InstructionFactory factory, final String className, final ClassGen gen, final ConstantPoolGen cp, final Method method) {
        try {		
            final InstructionList instr = new InstructionList();

            // First, let MultiME know the class has been loaded
            if (!gen.isInterface()) {
                // The remapped class name is passed as a String constant to the static
                // MultiME.classLoaded(String); opcode 184 is invokestatic.
                instr.append(new PUSH(cp, className));
                instr.append(factory.createInvoke("multime.MultiME", "classLoaded", Type.VOID, new Type[] {Type.STRING}, (short) 184));
            }

            // Without an original <clinit> the method is built from scratch as public static (9)
            // with a closing return, since code that runs off its end fails verification. If gen's
            // interface flag is also set, the new initializer holds only that return.
            final MethodGen mgen;

            // If the original <clinit> existed, put the new stuff in and move on
            if (method != null) {
                mgen = new MethodGen(method, className, cp);	
                final InstructionList instr2 = mgen.getInstructionList();
                // The notification is merged into the existing body; the original initializer code
                // is kept.
                instr2.insert(instr);
            } else {
                //we need to create an entire method from scratch, so create the original instruction list
                final InstructionList instructions = new InstructionList();

                //emit the new method class signature.
                mgen = new MethodGen(
                        9,                              //access (public static)
                        Type.VOID,                         //return type
                        Type.NO_ARGS,                         //argument types
                        new String[] {},                //arg names
                        "<clinit>",                     //method name
                        className,                      //class name
                        instructions,                   //the actual instructions
                        cp                              //constant pool
                );	

                //now move our instructions into the brand new MethodGen
                instructions.append(instr);

                //return instruction
                instructions.append(InstructionFactory.createReturn(Type.VOID));
            }

            mgen.setMaxStack();
            mgen.setMaxLocals();
            return mgen.getMethod();
        } catch (RuntimeException e) {
            // Any RuntimeException yields null.
            return null;
        }
    }

    /**
     * Puts a call to MultiME.previewCommandAction() in front of the body of commandAction().
     * If it returns true, the original body is skipped.
     * 
     * @param factory	the factory to create new instructions
     * @param className the name of the ClassEntry that is being operated on
     * @param cp		shortcut to the class's ConstantPoolGen
     * @param method	the original commandAction method
     * 
     * @return			the rebuilt method object, or <code>null</code> on failure
     */
    private static Method buildPreviewCommandHook(final InstructionFactory factory, final String className, final ConstantPoolGen cp, final Method method) {
        try {
            final MethodGen mgen2 = new MethodGen(method, className, cp);	
            final InstructionList instr2 = mgen2.getInstructionList();

            final InstructionList instr = new InstructionList();
            // commandAction is an instance method, so local 0 is this and locals 1 and 2 are the
            // Command and the Displayable. They are passed in that order.
            instr.append(InstructionFactory.createLoad(Type.OBJECT, 0));
            instr.append(InstructionFactory.createLoad(Type.OBJECT, 1));
            instr.append(InstructionFactory.createLoad(Type.OBJECT, 2));

            // Stack check: three references go in, previewCommandAction leaves one boolean, and
            // the branch consumes it. The original body therefore starts with an empty stack, as
            // before.
            instr.append(factory.createInvoke(
                    "multime.MultiME", 
                    "previewCommandAction", 
                    Type.BOOLEAN, 
                    new Type[] {
                    		Type.OBJECT, 
                    		new ObjectType("javax.microedition.lcdui.Command"), 
                    		new ObjectType("javax.microedition.lcdui.Displayable")
                    	}, 
                    (short) 184
            ));

            // Jump to the return (ifne) if previewCommandAction returned true
            final BranchInstruction branch = InstructionFactory.createBranchInstruction((short) 154, null);
            // Opcode 154 (ifne) branches when the boolean is non-zero. Its target stays null until
            // the body has been appended.
            instr.append(branch);

            instr.append(instr2);

            InstructionHandle[] ih = instr.getInstructionHandles();
            final InstructionHandle returnHandle = ih[ih.length - 1];

            // If the body already ends with a return, the branch reuses it; otherwise a plain
            // return is appended. A plain return suits commandAction because its descriptor
            // returns void.
            if (returnHandle.getInstruction() instanceof ReturnInstruction) {
                branch.setTarget(returnHandle);
            } else {
                branch.setTarget(instr.append(InstructionConstants.RETURN));
            }

            // Set it to the combined list
            mgen2.setInstructionList(instr);

            mgen2.setMaxStack();
            mgen2.setMaxLocals();
            return mgen2.getMethod();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * This function adds key handling methods to a class that extends Canvas.
     * Key handlers that don't exist yet are added as stubs.  Each handler is then
     * copied to a public method named with a "__" prefix, and the handler itself is
     * replaced by one that forwards to MultiME.
     * 
     * @param factory	the factory to create new instructions
     * @param className the name of the class that owns the methods
     * @param superClass the name of the superclass, called by new stubs
     * @param gen		the generated methods owner
     * @param cp		shortcut to the class's ConstantPoolGen
     */
    private void addKeyHooks(final InstructionFactory factory, final String className, final String superClass, final ClassGen gen, final ConstantPoolGen cp) {
        // This array is taken before any stub is added, so stubs are not found in it; the loop
        // uses the stub it has just built instead.
        final Method[] m = gen.getMethods();
        Method method = null;

        // The class is passed to MultiME as a multime.misc.PublicKeys
        gen.addInterface("multime.misc.PublicKeys");

        // Go through and check for all key hooks
        for(int i = 0; i < keyNames.length; i++) {
            // Only handlers with the exact (I)V descriptor count. An overload with another
            // descriptor gets a stub beside it.
            if ((method = findMethod(m, keyNames[i], keyDescriptors[i])) == null) {
                method = buildKeyStub(factory, className, superClass, cp, keyNames[i]);	
                gen.addMethod(method);                
            }

            // Keep the handler as a public "__" copy
            final Method mi = BytecodeUtil.rebuildMethod(method, className, cp, "__" + method.getName(), 1);
            gen.addMethod(mi);

            // Replace the handler with one that forwards to MultiME
            final Method m2 = buildGlobalKeyMethod(factory, className, cp, keyNames[i]);
            // The forwarder keeps the handler's name and (I)V descriptor, so calls that use the
            // plain name now reach MultiME.
            gen.replaceMethod(method, m2);
        }
    }

    /**
     * Builds a public key handler that passes this object and the key code to the
     * matching MultiME.globalK... method.
     * 
     * @param factory	the factory to create new instructions
     * @param className the name of the ClassEntry that is being operated on
     * @param cp		shortcut to the class's ConstantPoolGen
     * @param keyName	the name of the key handler
     * 
     * @return			the rebuilt method object, or <code>null</code> on failure
     */
    private static Method buildGlobalKeyMethod(final InstructionFactory factory, final String className, final ConstantPoolGen cp, final String keyName) {
        // Example: keyName "keyReleased" calls MultiME.globalKeyReleased(PublicKeys, int). The
        // target name is "globalK" plus keyName without its first letter.
        try {		
            final InstructionList instr = new InstructionList();

            // Access 1 is public. The replaced handler may have been protected, and an override
            // may widen access.
            final MethodGen mgen = new MethodGen(
                    1,											//access (public)
                    Type.VOID,									//return type
                    new Type[] {Type.INT},							//argument types
                    new String[] {"keyCode"},						//argument names
                    keyName,									//method name
                    className, 									//classname
                    instr,										//code chunks
                    cp);										//constant pool

            // Load the reference to 'this'
            instr.append(InstructionFactory.createLoad(Type.OBJECT, 0));

            // Load the integer key code value
            instr.append(InstructionFactory.createLoad(Type.INT, 1));

            // And finally, the call to MultiME
            instr.append(factory.createInvoke("multime.MultiME", 
                    "globalK" + keyName.substring(1), 		//drop the leading 'k' of the handler name
                    Type.VOID,									//return value
                    new Type[] {
                    		new ObjectType("multime.misc.PublicKeys"),
                    		Type.INT
                    },	//argument types
                    (short) 184));

            instr.append(InstructionFactory.createReturn(Type.VOID));

            mgen.setInstructionList(instr);
            mgen.setMaxStack();
            mgen.setMaxLocals();

            return mgen.getMethod();
        } catch (RuntimeException e) {
            return null;	
        }
    }

    /**
     * Returns a method that, when called, sets the applicable fields of the class
     * back to their default values.
     * 
     * @param factory	the factory to create new instructions
     * @param className the name of the ClassEntry that is being operated on
     * @param gen		the classgen of the library that is being operated on
     * @param cp		shortcut to the class's ConstantPoolGen
     * 
     * @return			the rebuilt method object
     */
    private static Method buildStaticCleaner(final InstructionFactory factory, final String className, final ClassGen gen, final ConstantPoolGen cp) {
        final InstructionList instructions = new InstructionList();

        // Access 9 is public static. The method takes no arguments, so local 0 holds no this.
        final MethodGen mgen = new MethodGen(
                9,                              //access (public static)
                Type.VOID,                         //return type
                Type.NO_ARGS,                         //argument types
                new String[] {},                //arg names
                "staticSuperCleaningRoutine",   //method name
                className,                      //classname
                instructions,                   //code chunks (custom)
                cp                              //constant pool
        );      

        // isStatic is false, so the static-only restriction of emitFieldInitializers does not
        // apply and the other checks there choose the fields. A class with no chosen fields gets a
        // method that holds just the return.
        BytecodeUtil.emitFieldInitializers(factory, instructions, gen.getFields(), false, className, cp);

        // Return void
        instructions.append(InstructionConstants.RETURN);

        mgen.setMaxStack();
        mgen.setMaxLocals();
        final Method m = mgen.getMethod();
        instructions.dispose();
        return m;
    }

    /**
     * Returns a protected key handler stub that only calls the superclass's handler,
     * unless the superclass is Canvas.
     * 
     * @param factory	the factory to create new instructions
     * @param className the name of the ClassEntry that is being operated on
     * @param superClass the name of the superclass
     * @param cp		shortcut to the class's ConstantPoolGen
     * @param keyName	the name of the key handler
     * 
     * @return			the rebuilt method object
     */
    private static Method buildKeyStub(final InstructionFactory factory, final String className, final String superClass, final ConstantPoolGen cp, final String keyName) {
        // Access 4 (protected) matches the protected key handlers of Canvas. When the direct
        // superclass, in its remapped dot form, is Canvas itself, the stub makes no call and only
        // returns.
        final InstructionList instr = new InstructionList();

        final MethodGen mgen = new MethodGen(
                4,                                      //access (protected)
                Type.VOID,                                 //return type
                new Type[] {Type.INT},                        //argument types
                new String[] {"k"},                         //argument names
                keyName,                                //method name
                className,                              //classname
                instr,                                  //code chunks
                cp                                      //constant pool
        );

        // call the superclass handler
        if (!superClass.equals("javax.microedition.lcdui.Canvas")) {
            // Load the reference to 'this'
            instr.append(InstructionFactory.createLoad(Type.OBJECT, 0));
            instr.append(InstructionFactory.createLoad(Type.INT, 1));
            // Opcode 183 (invokespecial) makes the same call as super.keyPressed(k). A virtual
            // call would dispatch back into this class.
            instr.append(factory.createInvoke(superClass, keyName, Type.VOID, new Type[] {Type.INT}, (short) 183));
        }

        // And return
        instr.append(InstructionConstants.RETURN);

        mgen.setMaxStack();
        mgen.setMaxLocals();
        return mgen.getMethod();
    }

}
