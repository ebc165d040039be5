// Stand-in for IBM i's native Toolbox (jt400Native.jar): not IBM's code.
package com.ibm.as400.access;

/** A message that a failed program call returns. */
public class AS400Message {
  private final String id;
  private final String text;

  AS400Message(String id, String text) {
    this.id = id;
    this.text = text;
  }

  /** The 7-character message ID. */
  public String getID() {
    return id;
  }

  /** The message text. */
  public String getText() {
    return text;
  }
}
