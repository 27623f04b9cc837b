package org.apache.bcel.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents the table of exceptions that are thrown
 * by a method.
 */
public final class ExceptionTable extends Attribute {
  /**
   * Always equal to the length of b, or 0 when b is null; both are set together in a(int[]).
   */
  public int   a;
  public int[] b;

  public ExceptionTable(int name_index, int length, int[] exception_index_table, ConstantPool constant_pool) {
    // attribute tag: exceptions
    super((byte) 3, name_index, length, constant_pool);
    a(exception_index_table);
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
    a = file.readUnsignedShort();
    b = new int[a];

    for (int i = 0; i < a; i++)
      b[i] = file.readUnsignedShort();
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
    file.writeShort(a);
    for (int i = 0; i < a; i++)
      file.writeShort(b[i]);
  }

  private void a(int[] exception_index_table) {
    b = exception_index_table;
    // A null table counts as empty, so the dump and toString loops run zero times.
    a = exception_index_table == null ? 0 : exception_index_table.length;
  }

  /**
   * @return Class names of thrown exceptions, dotted.
   */
  public final String[] getExceptionNames() {
    String[] names = new String[a];
    for (int i = 0; i < a; i++)
      // constant tag: class
      names[i] = Utility.compactClassName(constant_pool.getConstantString(b[i], (byte) 7), false);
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
    if (b != null)
      c.b = (int[]) b.clone();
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
    for (int i = 0; i < a; i++) {
      str = names[i];
      buf.append(str);
      // The separator goes only between names, so two entries print as "A, B".
      if (i < a - 1)
        buf.append(", ");
    }
    return buf.toString();
  }
}
