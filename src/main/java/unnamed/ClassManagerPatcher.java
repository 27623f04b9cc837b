package unnamed;

import java.util.Hashtable;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Patches the <code>reinitClass</code> and <code>cleanClass</code> methods of
 * <code>multime.ClassManager</code> so that, for a matching class name, they call
 * <code>staticClinitSuperClone</code> or <code>staticSuperCleaningRoutine</code>
 * of that class.
 */
public final class ClassManagerPatcher {

    /** Hashtable of the potential class names that need replacing. */
    private Hashtable renames = new Hashtable();

    public ClassManagerPatcher(Hashtable renames) {
        this.renames = renames;
    }

    public final void patchClassManager(ClassEntryList entries, ClassEntryList leaveAsIsClasses) {

        // find the ClassManager
        ClassEntry classManagerEntry = null;
        // Only leaveAsIsClasses is searched. If no class is named multime.ClassManager, nothing is
        // patched and only a message is printed.
        for (int index = 0; index < leaveAsIsClasses.classCount(); index++) {
            classManagerEntry = leaveAsIsClasses.classAt(index);
            if (classManagerEntry.javaClass.getClassName().equals("multime.ClassManager")) {
                // found it.
                break;
            } else {
                classManagerEntry = null;
            }
        }
        if (classManagerEntry != null) {
            patchClass(classManagerEntry, entries);
        } else {
            System.out.println("alert: ClassManager not found");
        }

    }


    private void patchClass(ClassEntry entry, ClassEntryList entries) {
        JavaClass javaClass = entry.javaClass;
        ClassGen classGen = new ClassGen(javaClass);
        String newClassName = classGen.getClassName();
        ConstantPoolGen constantPool = classGen.getConstantPool();

        Method[] methods = classGen.getMethods();

        InstructionFactory instructionFactory = new InstructionFactory(constantPool);

        for (int index = 0; index < methods.length; index++) {
            Method origMethod = methods[index];
            // Methods match by name only, so every overload named reinitClass or cleanClass is
            // rebuilt.
            if (origMethod.getName().equals("reinitClass")) {
                Method newMethod = buildInitCall(instructionFactory, newClassName, constantPool, origMethod, false, entries);
                if (newMethod != null) {
                    classGen.replaceMethod(origMethod, newMethod);
                }
            } else if (origMethod.getName().equals("cleanClass")) {
                Method newMethod = buildInitCall(instructionFactory, newClassName, constantPool, origMethod, true, entries);
                if (newMethod != null) {
                    classGen.replaceMethod(origMethod, newMethod);
                }
            }
        } // for each method
        // The patched class is stored in javaClass and in its bytes.
        entry.javaClass = classGen.getJavaClass();
        entry.bytes = entry.javaClass.getBytes();
    }

    /**
     * Inserts one name test per qualifying entry before the method's last instruction.
     * cleaningMethod picks staticSuperCleaningRoutine instead of staticClinitSuperClone.
     */
    private Method buildInitCall(InstructionFactory instructionFactory,
                                 String newClassName,
                                 ConstantPoolGen constantPool,
                                 Method origMethod,
                                 boolean cleaningMethod,
                                 ClassEntryList entries) {
        MethodGen methodGen = new MethodGen(origMethod, newClassName, constantPool);
        InstructionList instructionList = methodGen.getInstructionList();
        InstructionHandle[] handles = instructionList.getInstructionHandles();

        int handleCount = handles.length;
        // RETURN should be at position (handleCount -1)
        InstructionHandle returnHandle = handles[handles.length - 1];

        InstructionList newIns = new InstructionList();

        // For each matching class a test is built: compare the class name, on a match call
        // staticClinitSuperClone (or staticSuperCleaningRoutine) and GOTO the return.
        // Each IFEQ jumps to the next test; the last one jumps to the return.
        BranchInstruction previousBranchInstructionHandle = null;
        // Tests follow the order of entries. Because each match ends in a GOTO, only the first
        // matching name runs its call.
        for (int index = 0; index < entries.classCount(); index++) {
            ClassEntry entry = entries.classAt(index);
            ClassGen classGen = entry.classGen;
            if (classGen.isPublic() && !classGen.isInterface()) {
                String residentClassName = classGen.getClassName();
                // The name goes through the same renames table as in Remapper, so the compared
                // string and the call target both use the new name.
                residentClassName = BytecodeUtil.remapClassName(residentClassName, renames);

                InstructionHandle testHandle = newIns.append(InstructionConstants.ALOAD_0);

                // point the previous IFEQ at this test.
                if (previousBranchInstructionHandle != null) {
                    previousBranchInstructionHandle.setTarget(testHandle);
                }


                // The equals receiver is the value loaded at testHandle, and this pushed name is
                // its argument.
                newIns.append(new PUSH(constantPool, residentClassName));
                newIns.append(instructionFactory.createInvoke("java.lang.String", "equals",
                        Type.BOOLEAN, new Type[]{Type.OBJECT}, Constants.INVOKEVIRTUAL));
                // jump to next handle if not the same.
                previousBranchInstructionHandle = InstructionFactory.createBranchInstruction(Constants.IFEQ, null);
                newIns.append(previousBranchInstructionHandle);

                // Each qualifying class must declare a static method of this name taking no
                // arguments.
                newIns.append(instructionFactory.createInvoke(residentClassName,
                        (cleaningMethod) ? "staticSuperCleaningRoutine" : "staticClinitSuperClone",
                        Type.VOID, Type.NO_ARGS, Constants.INVOKESTATIC));
                newIns.append(InstructionFactory.createBranchInstruction(Constants.GOTO, returnHandle));
            }

        }
        if (previousBranchInstructionHandle != null) {
            // the last test falls through to the return.
            previousBranchInstructionHandle.setTarget(returnHandle);
        }
        BranchInstruction previousBranchInstruction = null;


        // the branch three slots before the return is redirected to the new code.
        if (instructionList.getLength() > 1) {
            // Requires a branch instruction at handles[handleCount - 4]. With 10 instructions,
            // that is handles[6].
            previousBranchInstruction = (BranchInstruction) handles[(handleCount) - 4].getInstruction();
        }

        InstructionHandle start = instructionList.insert(returnHandle, newIns);


        if (previousBranchInstruction != null) {
            // The branch now targets start, the handle returned when newIns was added to the list.
            previousBranchInstruction.setTarget(start);
        }


        methodGen.setMaxStack();
        methodGen.setMaxLocals();

        return methodGen.getMethod();
    }


}
