// Stand-in for IBM i's native Toolbox (jt400Native.jar): not IBM's code. It answers QSYCUSRS,
// QWCRSVAL, QWCRNETA and QWCRDTAA from the simulated system: the properties file that
// -Dibmi.system names, by default stubs/ibmi.properties. Its message IDs are its own choice.
package com.ibm.as400.access;

/** Calls a program of the simulated system on the calling thread. */
public class ProgramCall {
  private static final java.nio.charset.Charset EBCDIC = java.nio.charset.Charset.forName("Cp037");

  private final AS400 system;
  private final String program;
  private final ProgramParameter[] parameterList;
  private boolean threadSafe;
  private AS400Message[] messageList = new AS400Message[0];

  /** A call of the program at that IFS path, such as /QSYS.LIB/QWCRSVAL.PGM. */
  public ProgramCall(AS400 system, String program, ProgramParameter[] parameterList) {
    this.system = system;
    this.program = program;
    this.parameterList = parameterList;
  }

  /** Marks the program as safe to run on the calling thread. */
  public void setThreadSafe(boolean threadSafe) {
    this.threadSafe = threadSafe;
  }

  /** The calling thread when the call is thread-safe and can run natively, else null. */
  public Thread getSystemThread() {
    return threadSafe && system.canUseNativeOptimizations() ? Thread.currentThread() : null;
  }

  /** The messages of the last run that failed. */
  public AS400Message[] getMessageList() {
    return messageList;
  }

  /**
   * Runs the program on the simulated system; false, with one message, for any program other than
   * the four it answers. What the system lacks is reported in the error code, the last parameter.
   */
  public boolean run() throws java.io.IOException {
    java.util.Properties values = new java.util.Properties();
    try (java.io.InputStream in = new java.io.FileInputStream(
        System.getProperty("ibmi.system", "stubs/ibmi.properties"))) {
      values.load(in);
    }
    messageList = new AS400Message[0];
    for (ProgramParameter parameter : parameterList) {
      parameter.outputData = parameter.outputDataLength == 0 ? null
          : java.util.Arrays.copyOf(parameter.inputData, parameter.outputDataLength);
    }
    if (program.equals("/QSYS.LIB/QSYCUSRS.PGM")) {
      // Indicator, profile, special authorities, their count, call level, error code.
      if (!chars(1, 0, 10).equals("*CURRENT")) {
        return error("CPF2204");
      }
      java.util.List<String> held = java.util.Arrays.asList(
          values.getProperty("user.specialAuthorities", "").trim().split("\\s+"));
      String indicator = "Y";
      for (int index = 0; index < number(3); index++) {
        if (!held.contains(chars(2, index * 10, 10))) {
          indicator = "N";
        }
      }
      write(text(indicator, 1), 1);
    } else if (program.equals("/QSYS.LIB/QWCRSVAL.PGM")) {
      return entries(values, "systemValue.", "CPF1842");
    } else if (program.equals("/QSYS.LIB/QWCRNETA.PGM")) {
      return entries(values, "networkAttribute.", "CPF1867");
    } else if (program.equals("/QSYS.LIB/QWCRDTAA.PGM")) {
      // Receiver, its length, data area and library, starting position, length, error code.
      String library = chars(2, 10, 10);
      String value = values.getProperty("dataArea." + library + "/" + chars(2, 0, 10));
      if (value == null) {
        return error("CPF1015");
      }
      int start = number(3);
      int length = number(4);
      int available = 36 + length;
      java.nio.ByteBuffer receiver = java.nio.ByteBuffer.allocate(available);
      receiver.putInt(available).putInt(Math.min(available, number(1)))
          .put(text("*CHAR", 10)).put(text(library, 10)).putInt(length).putInt(0)
          .put(text(value, start - 1 + length), start - 1, length);
      write(receiver.array(), number(1));
    } else {
      messageList = new AS400Message[] {
          new AS400Message("CPF9811", "Program " + program + " is not on the simulated system.")};
      return false;
    }
    return true;
  }

  /**
   * Answers QWCRSVAL or QWCRNETA (receiver, its length, count, names, error code): the count, an
   * offset for each name, then each entry: name, type C, blank status, data length, data.
   */
  private boolean entries(java.util.Properties values, String kind, String missing) {
    int count = number(2);
    byte[][] data = new byte[count][];
    int size = 4 + 4 * count;
    for (int index = 0; index < count; index++) {
      String name = chars(3, index * 10, 10);
      String value = values.getProperty(kind + name);
      if (value == null) {
        return error(missing);
      }
      // The two values asked for, QSRLNBR and SYSNAME, are CHAR(8) on IBM i.
      data[index] = text(value, 8);
      size += 16 + data[index].length;
    }
    java.nio.ByteBuffer receiver = java.nio.ByteBuffer.allocate(size);
    receiver.putInt(count);
    receiver.position(4 + 4 * count);
    for (int index = 0; index < count; index++) {
      receiver.putInt(4 + 4 * index, receiver.position());
      receiver.put(parameterList[3].inputData, index * 10, 10).put(text("C ", 2))
          .putInt(data[index].length).put(data[index]);
    }
    write(receiver.array(), number(1));
    return true;
  }

  /** Fills the error code as IBM i does when 16 bytes are provided: 16 available, ID at 8. */
  private boolean error(String id) {
    java.nio.ByteBuffer error =
        java.nio.ByteBuffer.wrap(parameterList[parameterList.length - 1].outputData);
    error.putInt(4, 16).position(8);
    error.put(text(id, 7));
    return true;
  }

  /** Copies the result into the first parameter's output, cut at the receiver's length. */
  private void write(byte[] result, int length) {
    byte[] receiver = parameterList[0].outputData;
    System.arraycopy(result, 0, receiver, 0,
        Math.min(Math.min(result.length, length), receiver.length));
  }

  /** The text at that offset of a parameter's input, trimmed. */
  private String chars(int parameter, int offset, int length) {
    return new String(parameterList[parameter].inputData, offset, length, EBCDIC).trim();
  }

  /** The big-endian four-byte integer that a parameter's input holds. */
  private int number(int parameter) {
    return java.nio.ByteBuffer.wrap(parameterList[parameter].inputData).getInt();
  }

  /** The value in EBCDIC, blank-padded to at least length characters. */
  private static byte[] text(String value, int length) {
    StringBuilder text = new StringBuilder(value);
    while (text.length() < length) {
      text.append(' ');
    }
    return text.toString().getBytes(EBCDIC);
  }
}
