package unnamed;

import static org.apache.bcel.Constants.CONSTANT_Class;
import static org.apache.bcel.Constants.CONSTANT_NameAndType;

import java.util.Hashtable;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;

/**
 * Rewrites class names and type descriptors in each class's constant pool using the renames table.
 * Pipeline fills that table with slash-separated names, matching the class names stored in the
 * pool.
 */
public final class Remapper {

    /**
     * Hashtable of the potential class names that need replacing.
     */
    private Hashtable renames = new Hashtable();


    /**
     * Each entry gets a new ClassGen built from its javaClass, so later steps must read
     * entry.classGen, not entry.javaClass.
     */
    public final void remapEntries(ClassEntryList list) {
        for (int index = 0; index < list.classCount(); index++) {
            ClassEntry entry = list.classAt(index);
            entry.classGen = rewriteClass(entry);
        }
    }

    /**
     * Run this only after every rewrite step. javaClass is rebuilt from classGen and the path
     * follows the class name, e.g. "a.b.C" becomes "a/b/C.class".
     */
    public static void updatePaths(ClassEntryList list) {
        for (int index = 0; index < list.classCount(); index++) {
            ClassEntry entry = list.classAt(index);
            JavaClass regeneratedClass = entry.classGen.getJavaClass();
            entry.javaClass = regeneratedClass;
            entry.bytes = regeneratedClass.getBytes();
            entry.path = regeneratedClass.getClassName().replace('.', '/') + ".class";
        }
    }


    private ClassGen rewriteClass(ClassEntry entry) {
        JavaClass javaClass = entry.javaClass;
        ClassGen classGen = new ClassGen(javaClass);

        // Used only for the path below. The class itself is renamed through its CONSTANT_Class
        // entry in the pool.
        String newClassName = classGen.getClassName();
        newClassName = BytecodeUtil.remapClassName(newClassName, renames);

        ConstantPoolGen constantPool = classGen.getConstantPool();

        try {
            rewriteConstantPool(constantPool);


            rewriteFields(classGen, constantPool);
            rewriteMethods(classGen, constantPool);

        } catch (RuntimeException e) {
            // A failure is printed, and the partly rewritten classGen is still returned with its
            // path updated.
            e.printStackTrace(System.out);
        }
        // update the path
        entry.path = newClassName.replace('.', '/') + ".class";
        return classGen;
    }


    private void rewriteMethods(ClassGen classGen, ConstantPoolGen constantPool) {
        Method[] methods = classGen.getMethods();
        for (int index = 0; index < methods.length; index++) {
            Method method = methods[index];

            // replace in the method signature
            rewriteUtf8(method.getSignatureIndex(), constantPool);

            // replace in the LocalVariableTable attribute
            rewriteLocalVariables(method, constantPool);
        }

    }

    private void rewriteFields(ClassGen classGen, ConstantPoolGen constantPool) {
        Field[] fields = classGen.getFields();
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];

            rewriteUtf8(field.getSignatureIndex(), constantPool);
        }
    }

    /**
     * Only CONSTANT_Class names and NameAndType descriptors are rewritten here. The descriptors of
     * the class's own fields and methods are handled by rewriteFields and rewriteMethods.
     */
    private void rewriteConstantPool(ConstantPoolGen constantPool) {
        // constant pool is 1-based.
        for (int index = 1; index < constantPool.getSize(); index++) {
            Constant constant = constantPool.getConstant(index);
            // The slot after a long or double constant holds no entry.
            if (constant != null) {
                switch (constant.getTag()) {
                    case CONSTANT_Class:
                        rewriteClassRef(index, constantPool);
                        break;
                    case CONSTANT_NameAndType:
                        // field or method reference.
                        ConstantNameAndType cnat = (ConstantNameAndType) constant;
                        rewriteUtf8(cnat.getSignatureIndex(), constantPool);
                        break;
                }
            }
        } // for each constant pool entry
    }


    /**
     * Points the class constant at the given index to the new class name,
     * if that class is to be renamed.
     */
    private boolean rewriteClassRef(int index, ConstantPoolGen constantPool) {
        ConstantClass cc = (ConstantClass) constantPool.getConstant(index);
        ConstantUtf8 cutf8 = (ConstantUtf8) constantPool.getConstant(cc.getNameIndex());
        // A class name with no rename is left as it is.
        if (renames.containsKey(cutf8.getBytes())) {
            // This is a class name _and_ is to be renamed
            String newName = (String) renames.get(cutf8.getBytes());
            // find the utf8 key
            int utf8index = BytecodeUtil.findUtf8Index(newName, constantPool);
            // An existing UTF8 entry holding the new name is reused before a new one is added. The
            // old name's entry stays in the pool.
            if (utf8index == -1) {
                utf8index = constantPool.addUtf8(newName);
            }
            cc.setNameIndex(utf8index);
            return true;
        }

        return false;
    }

    /**
     * The entry is replaced in place, so every constant sharing this index sees the new
     * descriptor. Nothing is written when the string is unchanged.
     */
    private void rewriteUtf8(int index, ConstantPoolGen constantPool) {
        String str = BytecodeUtil.getUtf8(constantPool, index);
        // potentially replace within the string
        String newStr = BytecodeUtil.remapMethodDescriptor(str, renames);

        if (!newStr.equals(str)) {
            constantPool.setConstant(index, new ConstantUtf8(newStr));
        }
    }

    private void rewriteLocalVariables(Method method, ConstantPoolGen constantPool) {
        LocalVariableTable localVars = method.getLocalVariableTable();
        // Methods without debug info, or without code, have no table.
        if (localVars == null) {
            return;
        }

        LocalVariable[] vars = localVars.getLocalVariableTable();
        for (int varCounter = 0; varCounter < vars.length; varCounter++) {
            rewriteUtf8(vars[varCounter].getSignatureIndex(), constantPool);
        }
    }


    public Remapper(Hashtable renames) {
        this.renames = renames;
    }

}
