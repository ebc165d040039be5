// Stand-in for IBM i's native Toolbox (jt400Native.jar): not IBM's code.
package com.ibm.as400.access;

/** One parameter of a program call: input bytes, output bytes of a given length, or both. */
public class ProgramParameter {
  final byte[] inputData;
  final int outputDataLength;
  byte[] outputData;

  /** An output parameter of that many bytes. */
  public ProgramParameter(int outputDataLength) {
    this(new byte[0], outputDataLength);
  }

  /** An input parameter. */
  public ProgramParameter(byte[] inputData) {
    this(inputData, 0);
  }

  /** An input and output parameter: the output starts as the input. */
  public ProgramParameter(byte[] inputData, int outputDataLength) {
    this.inputData = inputData;
    this.outputDataLength = outputDataLength;
  }

  /** The output after the call, or null for an input parameter or a call not yet run. */
  public byte[] getOutputData() {
    return outputData;
  }
}
