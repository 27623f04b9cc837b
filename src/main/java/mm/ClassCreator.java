/*
 * Reads a class name from standard input and writes a class file for it whose only method is a
 * public no-argument constructor that calls Object's constructor. The constructor prepares the
 * class generator, its constant pool and an instruction factory over that pool; writeClassFile
 * then adds the constructor and dumps the class below temp/classes.
 */
package mm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
Программа для генерирования класса.
Принимает имя класса.
Класс генерится с одним конструктором по умолчанию. 
*/
public class ClassCreator implements Constants {
	private InstructionFactory factory;
	private ConstantPoolGen constantPool;
	private ClassGen classGen;
	private String className;

	/**
	 * Shared reader for the prompt loop in main.
	 */
	public static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

	public ClassCreator(String className) {
		// access flags: public | super
		this.classGen = new ClassGen(className, "java.lang.Object", "", 33, new String[0]);
		this.constantPool = classGen.getConstantPool();
		// The factory shares the class's constant pool, so the Object.<init> reference it creates
		// is stored in this class.
		this.factory = new InstructionFactory(classGen, constantPool);
	}

	final public void writeClassFile() throws IOException {
		addDefaultConstructor();
		JavaClass jc = classGen.getJavaClass();

		// Package dots become directories, e.g. "a.b.C" gives temp/classes/a/b/C.class.
		File file = new File("temp" + File.separator + "classes", jc.getClassName().replace('.', File.separatorChar) + ".class");
		// Creates the package directories first, since opening the stream fails if they are
		// absent.
		file.getParentFile().mkdirs();

		jc.dump(new FileOutputStream(file));
	}

	private void addDefaultConstructor() {
		InstructionList il = new InstructionList();

		// public constructor
		MethodGen method = new MethodGen(1, Type.VOID, Type.NO_ARGS, new String[0], "<init>", className, il, constantPool);
		// Pushes this (local 0) as the receiver of the super constructor call.
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// invokespecial java.lang.Object.<init>
		il.append(factory.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, (short) 183));
		il.append(InstructionFactory.createReturn(Type.VOID));

		// Stack and locals are computed from the instructions, one slot each here.
		method.setMaxStack();
		method.setMaxLocals();
		classGen.addMethod(method.getMethod());

		il.dispose();
	}

	public static void main(String[] args) throws Exception {
		ClassCreator creator;
		String className = "";
		// The first pass only prompts, since the name is empty; a blank line prompts again, a
		// non-blank trimmed name builds and breaks, and "exit" or end of input stops without
		// writing.
		do {
			if (className.length() != 0) {
				creator = new ClassCreator(className);
				creator.writeClassFile();
				break;
			}
			System.out.print("Class: ");
		} while ((className = stdin.readLine()) != null && (className = className.trim()).equals("exit") == false);
	}

}
