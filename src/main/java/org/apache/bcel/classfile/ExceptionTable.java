package org.apache.bcel.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.bcel.Constants;

/**
 * This class represents the table of exceptions that are thrown
 * by a method.
 */
public final class ExceptionTable extends Attribute {
  /**
   * Always equal to the length of exception_index_table, or 0 when it is null; both are set together
   * in setExceptionIndexTable(int[]).
   */
  public int   number_of_exceptions;
  public int[] exception_index_table;

  public ExceptionTable(int name_index, int length, int[] exception_index_table, ConstantPool constant_pool) {
    // attribute tag: exceptions
    super(Constants.ATTR_EXCEPTIONS, name_index, length, constant_pool);
    setExceptionIndexTable(exception_index_table);
  }

  /**
   * Construct object from file stream.
   * @param name_index Index in constant pool
   * @param length Content length in bytes
   * @param file Input stream
   * @param constant_pool Array of constants
   * @throws IOException
   */
  public ExceptionTable(int name_index, int length, DataInputStream file, ConstantPool constant_pool)
       throws IOException
  {
    // Sets up the attribute with no entries, then fills the count and entries from the stream.
    this(name_index, length, (int[])null, constant_pool);

    // The count is an unsigned 16-bit value, so 0 to 65535 entries.
    number_of_exceptions = file.readUnsignedShort();
    exception_index_table = new int[number_of_exceptions];

    for (int i = 0; i < number_of_exceptions; i++)
      exception_index_table[i] = file.readUnsignedShort();
  }

  /**
   * Dump exceptions table attribute to file stream in binary format.
   * @param file Output file stream
   * @throws IOException
   */
  public final void dump(DataOutputStream file) throws IOException {
    super.dump(file);
    // The count is written first, then one 16-bit index per entry, matching the order they are
    // read in.
    file.writeShort(number_of_exceptions);
    for (int i = 0; i < number_of_exceptions; i++)
      file.writeShort(exception_index_table[i]);
  }

  private void setExceptionIndexTable(int[] exception_index_table) {
    this.exception_index_table = exception_index_table;
    // A null table counts as empty, so the dump and toString loops run zero times.
    number_of_exceptions = exception_index_table == null ? 0 : exception_index_table.length;
  }

  /**
   * @return Class names of thrown exceptions, dotted.
   */
  public final String[] getExceptionNames() {
    String[] names = new String[number_of_exceptions];
    for (int i = 0; i < number_of_exceptions; i++)
      // constant tag: class
      names[i] = Utility.compactClassName(constant_pool.getConstantString(exception_index_table[i], Constants.CONSTANT_Class), false);
    return names;
  }

  public void accept(Visitor v) {
    v.visitExceptionTable(this);
  }

  /**
   * @return Deep copy of this attribute, on the given constant pool.
   */
  public Attribute copy(ConstantPool constant_pool) {
    ExceptionTable c = (ExceptionTable) clone();
    if (exception_index_table != null)
      c.exception_index_table = (int[]) exception_index_table.clone();
    c.constant_pool = constant_pool;
    return c;
  }

  /**
   * @return String representation
   */
  public final String toString() {
    StringBuffer buf = new StringBuffer("");
    String       str;
    String[]     names = getExceptionNames();
    for (int i = 0; i < number_of_exceptions; i++) {
      str = names[i];
      buf.append(str);
      // The separator goes only between names, so two entries print as "A, B".
      if (i < number_of_exceptions - 1)
        buf.append(", ");
    }
    return buf.toString();
  }
}
