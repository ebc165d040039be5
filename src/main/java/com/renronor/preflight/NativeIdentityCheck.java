/*
 * Reads the system serial number and the network system name through native IBM i APIs, and
 * classifies an optional data-area marker in the library named by the first argument. It prints
 * them as one PMI_IDENTITY JSON-style line. All Toolbox classes are reached by reflection, so they
 * are resolved only at run time. call() builds and runs each program on the current thread and
 * returns the first parameter's output. serial(), name() and marker() then validate the fixed
 * binary receiver layouts. A failure in the serial or name steps gives status 3 with a
 * PMI_IDENTITY_ERROR line, while a failed marker lookup leaves the state UNKNOWN.
 */
package com.renronor.preflight;

public final class NativeIdentityCheck {
  private static final java.nio.charset.Charset EBCDIC = java.nio.charset.Charset.forName("Cp037");

  static byte[] text(String value, int length) {
    if (value.length() > length) {
      throw new IllegalArgumentException("field length");
    }
    StringBuilder builder = new StringBuilder(value);
    while (builder.length() < length) {
      builder.append(' ');
    }
    return builder.toString().getBytes(EBCDIC);
  }

  static byte[] integer(int value) {
    return java.nio.ByteBuffer.allocate(4).putInt(value).array();
  }

  static int number(byte[] bytes, int offset) {
    // Requires four whole bytes from offset onward: with an 8-byte array, offset 4 passes and
    // offset 5 throws.
    if (bytes == null || offset < 0 || offset > bytes.length - 4) {
      throw new IllegalArgumentException("short receiver");
    }
    return java.nio.ByteBuffer.wrap(bytes).getInt(offset);
  }

  static String chars(byte[] bytes, int offset, int length) {
    // Checking length against bytes.length first keeps bytes.length - length non-negative, so the
    // offset comparison cannot underflow. The decoded text is trimmed, so a blank field compares
    // as empty.
    if (bytes == null || offset < 0 || length < 0
        || length > bytes.length || offset > bytes.length - length) {
      throw new IllegalArgumentException("short field");
    }
    return new String(bytes, offset, length, EBCDIC).trim();
  }

  static String validIdentity(String value) {
    String candidate = value.toUpperCase(java.util.Locale.ROOT);
    // Accepts 1 to 8 characters after uppercasing, and none of them is a quote or backslash, so
    // the value can be placed in the JSON output without escaping.
    if (!candidate.matches("[A-Z0-9_$#@.-]{1,8}")) {
      throw new IllegalArgumentException("identity unavailable");
    }
    return candidate;
  }

  /**
   * The receiver starts with a value count, which must be 1, and the offset of its entry. The
   * entry holds a 10-char name, a "C" type byte, one blank byte, a length word that must be 8, and
   * the data from entry+16. With offset 8, the name is at bytes 8-17 and the value at 24-31.
   */
  static String serial(byte[] receiver) {
    if (number(receiver, 0) != 1) {
      throw new IllegalArgumentException("wrong value count");
    }
    int offset = number(receiver, 4);
    if (offset < 8 || !chars(receiver, offset, 10).equals("QSRLNBR")
        || !chars(receiver, offset + 10, 1).equals("C")
        || !chars(receiver, offset + 11, 1).isEmpty()
        || number(receiver, offset + 12) != 8) {
      throw new IllegalArgumentException("invalid serial receiver");
    }
    return validIdentity(chars(receiver, offset + 16, 8));
  }

  /**
   * Uses the same entry layout as serial(), but expects the attribute SYSNAME.
   */
  static String name(byte[] receiver) {
    if (number(receiver, 0) != 1) {
      throw new IllegalArgumentException("wrong attribute count");
    }
    int offset = number(receiver, 4);
    if (offset < 8 || !chars(receiver, offset, 10).equals("SYSNAME")
        || !chars(receiver, offset + 10, 1).equals("C")
        || !chars(receiver, offset + 11, 1).isEmpty()
        || number(receiver, offset + 12) != 8) {
      throw new IllegalArgumentException("invalid network receiver");
    }
    return validIdentity(chars(receiver, offset + 16, 8));
  }

  static String marker(byte[] receiver, String library,
      String secondName, String thirdName) {
    // The receiver must be exactly 164 bytes: a 36-byte header followed by a 128-character value
    // at offset 36.
    int available = number(receiver, 0);
    int length = number(receiver, 4);
    if (length < 36 || length > receiver.length || available != length
        || !chars(receiver, 8, 10).equals("*CHAR")
        || !chars(receiver, 18, 10).equals(library)
        || number(receiver, 28) != 128
        || length != 164) {
      throw new IllegalArgumentException("invalid marker receiver");
    }
    String value = chars(receiver, 36, 128);
    // The limit -1 keeps trailing empty fields, so a value with an extra or empty last field fails
    // the five-field match.
    String[] fields = value.split(":", -1);
    return fields.length == 5
        && fields[0].equals("RenroNor")
        && fields[1].equals("13.8")
        && fields[2].matches("[a-f0-9]{32}")
        && fields[3].equals(secondName)
        && fields[4].equals(thirdName)
        ? "RENRONOR_MARKER"
        : "UNRECOGNIZED_MARKER";
  }

  private static Object invoke(Object target, String name,
      Class<?>[] types, Object... values) throws Exception {
    // getMethod finds only public methods whose parameter types match exactly, which is why
    // callers pass boolean.class rather than Boolean.class.
    return target.getClass().getMethod(name, types).invoke(target, values);
  }

  private static byte[] call(Object system, String program, Object... values)
      throws Exception {
    Class<?> parameterClass =
        Class.forName("com.ibm.as400.access.ProgramParameter");
    Class<?> as400Class = Class.forName("com.ibm.as400.access.AS400");
    Class<?> callClass = Class.forName("com.ibm.as400.access.ProgramCall");
    Object parameters = java.lang.reflect.Array.newInstance(
        parameterClass, values.length);
    for (int index = 0; index < values.length; index++) {
      Object value = values[index];
      Object parameter;
      // Parameter kinds follow the argument types. A boxed Integer becomes an output parameter of
      // that many bytes, the last argument becomes an in/out 16-byte error structure, and any
      // other byte[] is input only. Callers therefore pass the receiver size as a plain int first,
      // and send API length words through integer().
      if (value instanceof Integer) {
        parameter = parameterClass.getConstructor(int.class)
            .newInstance(value);
      } else if (index == values.length - 1) {
        parameter = parameterClass.getConstructor(byte[].class, int.class)
            .newInstance(value, 16);
      } else {
        parameter = parameterClass.getConstructor(byte[].class)
            .newInstance(value);
      }
      java.lang.reflect.Array.set(parameters, index, parameter);
    }
    Object call = callClass.getConstructor(
        as400Class, String.class, parameters.getClass())
        .newInstance(system, "/QSYS.LIB/" + program + ".PGM", parameters);
    invoke(call, "setThreadSafe", new Class<?>[] {boolean.class}, true);
    // This is the same refusal as the authority check: a call not on this thread would not run
    // natively in this job.
    if (invoke(call, "getSystemThread", new Class<?>[0]) != Thread.currentThread()) {
      throw new IllegalStateException("native on-thread calls unavailable");
    }
    // Unlike the authority check, program messages are not printed here; the failure only becomes
    // the exception text.
    if (!Boolean.TRUE.equals(invoke(call, "run", new Class<?>[0]))) {
      throw new IllegalStateException("native identity API failed");
    }
    byte[] error = (byte[]) invoke(
        java.lang.reflect.Array.get(parameters, values.length - 1),
        "getOutputData", new Class<?>[0]);
    // Bytes available at offset 4 must be zero, and the error structure's contents are otherwise
    // discarded.
    if (error == null || error.length < 16 || number(error, 4) != 0) {
      throw new IllegalStateException("native API error");
    }
    return (byte[]) invoke(java.lang.reflect.Array.get(parameters, 0),
        "getOutputData", new Class<?>[0]);
  }

  private static byte[] qualified(String object, String library) {
    // Builds a qualified object name: the object in bytes 0-9 and the library in bytes 10-19, each
    // space-padded.
    byte[] value = new byte[20];
    System.arraycopy(text(object, 10), 0, value, 0, 10);
    System.arraycopy(text(library, 10), 0, value, 10, 10);
    return value;
  }

  private static byte[] error() {
    byte[] value = new byte[16];
    java.nio.ByteBuffer.wrap(value).putInt(value.length);
    return value;
  }

  public static void main(String[] args) {
    Object system = null;
    int status = 3;
    try {
      if (!"OS/400".equalsIgnoreCase(System.getProperty("os.name", ""))) {
        throw new IllegalStateException("IBM i JVM required");
      }
      if (args.length != 3) {
        throw new IllegalArgumentException("expected installation names");
      }
      for (String install : args) {
        // Each name is 1 to 10 characters, starting with a letter other than Q. args[0] is used as
        // the marker's library, and args[1] and args[2] must appear in the marker value.
        if (!install.matches("[A-PR-Z][A-Z0-9_]{0,9}")) {
          throw new IllegalArgumentException("invalid installation name");
        }
      }
      system = Class.forName("com.ibm.as400.access.AS400")
          .getConstructor().newInstance();
      invoke(system, "setGuiAvailable", new Class<?>[] {boolean.class}, false);
      invoke(system, "setMustUseSockets", new Class<?>[] {boolean.class}, false);
      invoke(system, "setUsePasswordCache", new Class<?>[] {boolean.class}, false);
      if (!Boolean.TRUE.equals(invoke(
          system, "canUseNativeOptimizations", new Class<?>[0]))) {
        throw new IllegalStateException("native optimizations unavailable");
      }

      // The output size of 256 and the receiver-length argument integer(256) agree, and exactly
      // one value is requested to match serial()'s count check of 1.
      String serial = serial(call(system, "QWCRSVAL", 256,
          integer(256), integer(1), text("QSRLNBR", 10), error()));
      String networkName = name(call(system, "QWCRNETA", 256,
          integer(256), integer(1), text("SYSNAME", 10), error()));
      String marker = "UNKNOWN";
      try {
        // The receiver size of 164 matches the single total length that marker() accepts.
        marker = marker(call(system, "QWCRDTAA", 164,
            integer(164), qualified("PMIMARK", args[0]), integer(1),
            integer(128), error()), args[0], args[1], args[2]);
      } catch (Exception expected) {
        // The marker is optional; its state stays UNKNOWN.
      }
      System.out.println("PMI_IDENTITY:{"
          + "\"serialNumber\":\"" + serial + "\","
          + "\"systemName\":\"" + networkName + "\","
          + "\"markerState\":\"" + marker + "\"}");
      // Status becomes 0 only after the line is printed, so any earlier throw keeps the initial 3.
      status = 0;
    } catch (Throwable exception) {
      System.err.println("PMI_IDENTITY_ERROR:"
          + exception.getClass().getSimpleName() + ": " + exception.getMessage());
    } finally {
      if (system != null) {
        try {
          // Runs even after a failure, whenever the AS400 object was created.
          invoke(system, "disconnectAllServices", new Class<?>[0]);
        } catch (Exception ignored) {
          // The process is exiting; no recoverable diagnostic exists here.
        }
      }
    }
    System.exit(status);
  }
}
