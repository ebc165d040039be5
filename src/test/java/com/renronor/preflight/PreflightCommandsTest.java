package com.renronor.preflight;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both commands run in a child JVM on the IBM i stand-in in stubs/. */
public class PreflightCommandsTest {
  private static final String SYSTEM =
      "systemValue.QSRLNBR=10A7B3C\nnetworkAttribute.SYSNAME=DEVSYS1\n";
  private static final String MARKER = "dataArea.RENRONOR/PMIMARK="
      + "RenroNor:13.8:0f3a9c7e52b14d8896e1a2b3c4d5e6f7:PMIAPP:PMIDATA\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the command on a system file holding system; gives its exit code and its output. */
  private String run(String system, String command, String... arguments) throws Exception {
    java.io.File file = folder.newFile();
    java.nio.file.Files.write(file.toPath(), system.getBytes("ISO-8859-1"));
    java.io.File output = folder.newFile();
    java.util.List<String> line = new java.util.ArrayList<String>(java.util.Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-Dos.name=OS/400",
        "-Dibmi.system=" + file, "-cp",
        "target/classes" + java.io.File.pathSeparator + "target/test-classes",
        "com.renronor.preflight." + command));
    line.addAll(java.util.Arrays.asList(arguments));
    Process process = new ProcessBuilder(line).redirectErrorStream(true)
        .redirectOutput(output).start();
    int status = process.waitFor();
    return status + " "
        + new String(java.nio.file.Files.readAllBytes(output.toPath()), "UTF-8").trim();
  }

  /** Ends 0 when all five authorities are held, else 4 listing the missing ones. */
  @Test
  public void authorityCheckEndsZeroOrListsTheMissingAuthorities() throws Exception {
    assertEquals("0 PMI_AUTH_OK", run(
        "user.specialAuthorities=*ALLOBJ *SECADM *AUDIT *IOSYSCFG *JOBCTL",
        "NativeAuthorityCheck"));
    assertEquals("4 PMI_AUTH_MISSING:*AUDIT *JOBCTL", run(
        "user.specialAuthorities=*ALLOBJ *SECADM *IOSYSCFG", "NativeAuthorityCheck"));
  }

  /** Prints the marker state, UNKNOWN without the data area; ends 3 without a serial or name. */
  @Test
  public void identityCheckPrintsTheLineOrEndsThree() throws Exception {
    String line = "0 PMI_IDENTITY:{\"serialNumber\":\"10A7B3C\",\"systemName\":\"DEVSYS1\","
        + "\"markerState\":\"";
    assertEquals(line + "RENRONOR_MARKER\"}", run(SYSTEM + MARKER,
        "NativeIdentityCheck", "RENRONOR", "PMIAPP", "PMIDATA"));
    assertEquals(line + "UNKNOWN\"}", run(SYSTEM,
        "NativeIdentityCheck", "RENRONOR", "PMIAPP", "PMIDATA"));
    assertEquals("3 PMI_IDENTITY_ERROR:IllegalStateException: native API error", run(MARKER,
        "NativeIdentityCheck", "RENRONOR", "PMIAPP", "PMIDATA"));
    assertEquals("3 PMI_IDENTITY_ERROR:IllegalArgumentException: invalid installation name",
        run(SYSTEM + MARKER, "NativeIdentityCheck", "RENRONOR", "QAPP", "PMIDATA"));
  }
}
