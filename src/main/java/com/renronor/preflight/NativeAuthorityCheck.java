/*
 * Checks, through the IBM Toolbox native program-call path, whether the job's current user profile
 * holds five special authorities, and reports the result as one tagged line plus an exit status.
 * check() first refuses to run outside an IBM i JVM or without native optimizations. It then calls
 * QSYCUSRS once per authority on the current thread and collects every authority answered "N". The
 * exit status is 0 when all are held, 4 when some are missing (listed on PMI_AUTH_MISSING), and 3
 * for any setup, API or unexpected failure. The connection is always released in finally.
 */
package com.renronor.preflight;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

/** Checks the current profile's special authorities through IBM Toolbox native APIs. No password is accepted. */
public final class NativeAuthorityCheck {
  /**
   * Code page 037 is single-byte, so each character of a padded field becomes exactly one byte,
   * and the one-byte indicator decodes to one character.
   */
  private static final java.nio.charset.Charset EBCDIC = java.nio.charset.Charset.forName("Cp037");

  /**
   * Space-pads value to exactly length characters, and throws if value is already longer. For
   * example, "*CURRENT" (8 chars) with length 10 gains two trailing spaces and becomes 10 EBCDIC
   * bytes.
   */
  private static byte[] text(String value, int length) {
    StringBuilder text = new StringBuilder(value);
    while (text.length() < length) {
      text.append(' ');
    }
    if (text.length() != length) {
      throw new IllegalArgumentException("Invalid native field length");
    }
    return text.toString().getBytes(EBCDIC);
  }

  private static byte[] integer(int value) {
    // ByteBuffer defaults to big-endian, so 1 becomes the bytes 00 00 00 01, the 4-byte binary
    // layout passed to the API.
    return java.nio.ByteBuffer.allocate(4).putInt(value).array();
  }

  private static int check() throws Exception {
    if (!"OS/400".equalsIgnoreCase(System.getProperty("os.name", ""))) {
      System.err.println(
          "PMI_AUTH_CHECK_ERROR:Native authority check must run on the IBM i JVM.");
      return 3;
    }

    AS400 system = new AS400();
    system.setGuiAvailable(false);
    // Together with the check below, this keeps the calls on the native path rather than on
    // host-server sockets.
    system.setMustUseSockets(false);
    system.setUsePasswordCache(false);
    if (!system.canUseNativeOptimizations()) {
      System.err.println("PMI_AUTH_CHECK_ERROR:IBM Toolbox native optimizations are unavailable. "
          + "Use IBM's jt400Native.jar and IBM i Java runtime.");
      return 3;
    }
    try {
      java.util.List<String> missing = new java.util.ArrayList<String>();
      for (String authority : new String[] {
          "*ALLOBJ", "*SECADM", "*AUDIT", "*IOSYSCFG", "*JOBCTL"}) {
        // The error structure is 16 bytes, and its first word (bytes provided) is set to 16, so
        // the API reports failures inside it: bytes available sits at offset 4 and a 7-character
        // message ID at offset 8.
        byte[] error = new byte[16];
        java.nio.ByteBuffer.wrap(error).putInt(error.length);
        // Parameter order is fixed by the API and is relied on below: index 0 is the 1-byte output
        // indicator, and index 5 is the error structure read back after the call.
        ProgramParameter[] parameters = new ProgramParameter[] {
            new ProgramParameter(1),
            new ProgramParameter(text("*CURRENT", 10)),
            new ProgramParameter(text(authority, 10)),
            new ProgramParameter(integer(1)),
            new ProgramParameter(integer(0)),
            new ProgramParameter(error, error.length)
        };
        ProgramCall call = new ProgramCall(
            system, "/QSYS.LIB/QSYCUSRS.PGM", parameters);
        call.setThreadSafe(true);
        // If the Toolbox would run the program on another thread or job, the answer would not
        // describe this job's profile, so the check stops instead.
        if (call.getSystemThread() != Thread.currentThread()) {
          System.err.println("PMI_AUTH_CHECK_ERROR:Native on-thread program calls are unavailable; "
              + "refusing remote program-call fallback.");
          return 3;
        }
        if (!call.run()) {
          for (AS400Message message : call.getMessageList()) {
            System.err.println("PMI_AUTH_CHECK_ERROR:"
                + message.getID() + ": " + message.getText());
          }
          return 3;
        }
        byte[] errorOutput = parameters[5].getOutputData();
        if (errorOutput == null || errorOutput.length < error.length) {
          System.err.println(
              "PMI_AUTH_CHECK_ERROR:Native API did not return a valid error structure.");
          return 3;
        }
        // A nonzero bytes-available value means the API wrote an error, and its message ID is
        // printed from offset 8.
        if (java.nio.ByteBuffer.wrap(errorOutput).getInt(4) != 0) {
          System.err.println("PMI_AUTH_CHECK_ERROR:"
              + new String(errorOutput, 8, 7, EBCDIC).trim());
          return 3;
        }
        byte[] result = parameters[0].getOutputData();
        if (result == null || result.length != 1) {
          System.err.println(
              "PMI_AUTH_CHECK_ERROR:Native API did not return an authority indicator.");
          return 3;
        }
        String value = new String(result, EBCDIC);
        // Only "N" and "Y" are accepted. Any other byte aborts the whole check with status 3
        // rather than being counted as missing.
        if ("N".equals(value)) {
          missing.add(authority);
        } else if (!"Y".equals(value)) {
          System.err.println(
              "PMI_AUTH_CHECK_ERROR:Native API returned an unknown authority indicator.");
          return 3;
        }
      }
      if (!missing.isEmpty()) {
        System.err.println("PMI_AUTH_MISSING:" + String.join(" ", missing));
        return 4;
      }
      System.out.println("PMI_AUTH_OK");
      return 0;
    } finally {
      // Runs on every return path, including the early status-3 returns inside the loop.
      system.disconnectAllServices();
    }
  }

  public static void main(String[] args) {
    int status;
    try {
      // Any exception escaping check(), including Toolbox class-loading errors, is turned into a
      // status-3 diagnostic so the process always exits with a defined code.
      status = check();
    } catch (Throwable exception) {
      System.err.println("PMI_AUTH_CHECK_ERROR:"
          + exception.getClass().getSimpleName() + ": " + exception.getMessage());
      status = 3;
    }
    System.exit(status);
  }
}
