// Stand-in for IBM i's native Toolbox (jt400Native.jar): not IBM's code. It plays the IBM i Java
// runtime on machines without IBM i; ProgramCall answers from the system file in ibmi.properties.
package com.ibm.as400.access;

/** The system that the program calls run on: the local, simulated IBM i. */
public class AS400 {
  private boolean mustUseSockets;

  /** Connects to the local system. */
  public AS400() {
  }

  /** No dialog is ever shown by the stand-in. */
  public void setGuiAvailable(boolean guiAvailable) {
  }

  /** Forced sockets rule out native optimizations. */
  public void setMustUseSockets(boolean mustUseSockets) {
    this.mustUseSockets = mustUseSockets;
  }

  /** No password is cached by the stand-in. */
  public void setUsePasswordCache(boolean usePasswordCache) {
  }

  /** True on an IBM i JVM (os.name OS/400) unless sockets are forced. */
  public boolean canUseNativeOptimizations() {
    return "OS/400".equalsIgnoreCase(System.getProperty("os.name", "")) && !mustUseSockets;
  }

  /** Nothing is held open between calls. */
  public void disconnectAllServices() {
  }
}
