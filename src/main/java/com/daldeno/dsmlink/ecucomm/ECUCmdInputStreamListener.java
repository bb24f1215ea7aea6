package com.daldeno.dsmlink.ecucomm;

/**
 * Receives callbacks from ECUCmdInputStream: one for each complete non-stream frame, and one for
 * each stream frame's payload, given as a slice of a shared buffer.
 */
public interface ECUCmdInputStreamListener {
  public void gotECUCmd(ECUCmd cmd);
  public void gotStreamData(int[] buf, int off, int len);
}
