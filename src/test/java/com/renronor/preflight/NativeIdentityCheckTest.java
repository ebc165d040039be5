package com.renronor.preflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The rules that the identity command reads its receivers by. */
public class NativeIdentityCheckTest {
  private static final String HEX = "0f3a9c7e52b14d8896e1a2b3c4d5e6f7";

  /** A 256-byte QWCRSVAL or QWCRNETA receiver: count, offset 8, then one entry. */
  private static byte[] entry(int count, String name, int length, String data) {
    java.nio.ByteBuffer receiver = java.nio.ByteBuffer.allocate(256);
    receiver.putInt(count).putInt(8).put(NativeIdentityCheck.text(name, 10))
        .put(NativeIdentityCheck.text("C ", 2)).putInt(length)
        .put(NativeIdentityCheck.text(data, 8));
    return receiver.array();
  }

  /** A 164-byte QWCRDTAA receiver for a *CHAR data area. */
  private static byte[] area(int available, String library, int length, String value) {
    java.nio.ByteBuffer receiver = java.nio.ByteBuffer.allocate(164);
    receiver.putInt(available).putInt(164).put(NativeIdentityCheck.text("*CHAR", 10))
        .put(NativeIdentityCheck.text(library, 10)).putInt(length).putInt(0)
        .put(NativeIdentityCheck.text(value, 128));
    return receiver.array();
  }

  /** serial and name read their own entry and reject a wrong count, entry name or length. */
  @Test
  public void serialAndNameReadOnlyTheirOwnWellFormedEntry() {
    assertEquals("10A7B3C", NativeIdentityCheck.serial(entry(1, "QSRLNBR", 8, "10A7B3C")));
    assertEquals("DEVSYS1", NativeIdentityCheck.name(entry(1, "SYSNAME", 8, "DEVSYS1")));
    final byte[][] serials = {entry(2, "QSRLNBR", 8, "10A7B3C"),
        entry(1, "SYSNAME", 8, "10A7B3C"), entry(1, "QSRLNBR", 7, "10A7B3C")};
    final byte[][] names = {entry(2, "SYSNAME", 8, "DEVSYS1"),
        entry(1, "QSRLNBR", 8, "DEVSYS1"), entry(1, "SYSNAME", 7, "DEVSYS1")};
    for (int index = 0; index < serials.length; index++) {
      final int wrong = index;
      assertThrows(IllegalArgumentException.class,
          () -> NativeIdentityCheck.serial(serials[wrong]));
      assertThrows(IllegalArgumentException.class,
          () -> NativeIdentityCheck.name(names[wrong]));
    }
  }

  /** validIdentity upper-cases and rejects a value that would break the JSON line. */
  @Test
  public void validIdentityUpperCasesAndRejectsAQuote() {
    assertEquals("DEV.SYS1", NativeIdentityCheck.validIdentity("dev.sys1"));
    assertThrows(IllegalArgumentException.class,
        () -> NativeIdentityCheck.validIdentity("DEV\"1"));
  }

  /** Only version 13.8 with exactly the five expected fields is the RenroNor marker. */
  @Test
  public void markerRecognizesOnlyItsOwnVersionAndFields() {
    assertEquals("RENRONOR_MARKER", NativeIdentityCheck.marker(area(164, "RENRONOR", 128,
        "RenroNor:13.8:" + HEX + ":PMIAPP:PMIDATA"), "RENRONOR", "PMIAPP", "PMIDATA"));
    assertEquals("UNRECOGNIZED_MARKER", NativeIdentityCheck.marker(area(164, "RENRONOR", 128,
        "RenroNor:13.9:" + HEX + ":PMIAPP:PMIDATA"), "RENRONOR", "PMIAPP", "PMIDATA"));
    assertEquals("UNRECOGNIZED_MARKER", NativeIdentityCheck.marker(area(164, "RENRONOR", 128,
        "RenroNor:13.8:" + HEX + ":PMIAPP:PMIDATA:"), "RENRONOR", "PMIAPP", "PMIDATA"));
  }

  /** A receiver from another library or with other lengths is refused. */
  @Test
  public void markerRejectsAReceiverWhoseLibraryOrLengthsAreOff() {
    final byte[][] receivers = {area(164, "OTHERLIB", 128, "RenroNor"),
        area(200, "RENRONOR", 128, "RenroNor"), area(164, "RENRONOR", 100, "RenroNor")};
    for (final byte[] receiver : receivers) {
      assertThrows(IllegalArgumentException.class,
          () -> NativeIdentityCheck.marker(receiver, "RENRONOR", "PMIAPP", "PMIDATA"));
    }
  }
}
