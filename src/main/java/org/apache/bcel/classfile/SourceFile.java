package org.apache.bcel.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents the attribute naming the source file
 * of a class.
 */
public final class SourceFile extends Attribute {
  /**
   * The constant pool index of the file name, not the name itself.
   */
  private int a;

  /**
   * Construct object from file stream.
   * @param name_index Index in constant pool to `SourceFile'
   * @param length Content length in bytes
   * @param file Input stream
   * @param constant_pool Array of constants
   * @throws IOException
   */
  public SourceFile(int name_index, int length, DataInputStream file, ConstantPool constant_pool)
       throws IOException
  {
    // The body of this attribute is a single unsigned 16-bit index.
    this(name_index, length, file.readUnsignedShort(), constant_pool);
  }

  /**
   * @param name_index Index in constant pool
   * @param length Content length in bytes
   * @param sourcefile_index Index in constant pool
   * @param constant_pool Array of constants
   */
  public SourceFile(int name_index, int length, int sourcefile_index, ConstantPool constant_pool) {
    // attribute tag: source file
    super((byte) 0, name_index, length, constant_pool);
    this.a = sourcefile_index;
  }

  /**
   * Dump source file attribute to file stream in binary format.
   * @param file Output file stream
   * @throws IOException
   */
  public final void a(DataOutputStream file) throws IOException {
    super.a(file);
    // Written after the header from super, as the attribute's only content.
    file.writeShort(a);
  }

  /**
   * @return Name of source file.
   */
  public final String a() {
    // constant tag: utf8
    ConstantUtf8 cu8 = (ConstantUtf8) i.b(a, (byte) 1);
    return cu8.a;
  }

  /**
   * @return String representation
   */
  public final String toString() {
    return "SourceFile(" + a() + ")";
  }
}
