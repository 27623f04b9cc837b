package org.apache.bcel.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.bcel.Constants;

/**
 * This class represents the attribute naming the source file
 * of a class.
 */
public final class SourceFile extends Attribute {
  /**
   * The constant pool index of the file name, not the name itself.
   */
  private int sourcefile_index;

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
    super(Constants.ATTR_SOURCE_FILE, name_index, length, constant_pool);
    this.sourcefile_index = sourcefile_index;
  }

  /**
   * Dump source file attribute to file stream in binary format.
   * @param file Output file stream
   * @throws IOException
   */
  public final void dump(DataOutputStream file) throws IOException {
    super.dump(file);
    // Written after the header from super, as the attribute's only content.
    file.writeShort(sourcefile_index);
  }

  /**
   * @return Name of source file.
   */
  public final String getSourceFileName() {
    // constant tag: utf8
    ConstantUtf8 cu8 = (ConstantUtf8) constant_pool.getConstant(sourcefile_index, Constants.CONSTANT_Utf8);
    return cu8.getBytes();
  }

  public void accept(Visitor v) {
    v.visitSourceFile(this);
  }

  /**
   * @return Copy of this attribute, on the given constant pool.
   */
  public Attribute copy(ConstantPool constant_pool) {
    SourceFile c = (SourceFile) clone();
    c.constant_pool = constant_pool;
    return c;
  }

  /**
   * @return String representation
   */
  public final String toString() {
    return "SourceFile(" + getSourceFileName() + ")";
  }
}
