/*
 * Holds one frame of the ECU link protocol as an int array: a 0x5A sync byte, a length byte, a
 * command id, data bytes, then a checksum. Outgoing frames are built with the id constructor and
 * the add methods, then frame() sets the length and appends the checksum. Incoming frames are
 * filled by copyData and read through getCmdID, getData and getAddrData. Each response id is its
 * request id plus 128.
 */
package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

public class ECUCmd {
  /**
   * Leaves bytes null with a count of 0, so the size checks in the getters return early until
   * copyData supplies a buffer.
   */
  ECUCmd() {
    reset();
  }
  public void reset() {
    bytesCnt = 0;
    framed = false;
  }
  public final static int SETLOCID      = 1;
  public final static int SETLOCRSPID   = 129;
  public final static int GETLOCID      = 2;
  public final static int GETLOCRSPID   = 130;
  public final static int SETTABLEID    = 3;
  public final static int SETTABLERSPID = 131;
  public final static int GETTABLEID    = 4;
  public final static int GETTABLERSPID = 132;
  public final static int GETBASEID     = 5;
  public final static int GETBASERSPID  = 133;
  public final static int STREAMONID    = 6;
  public final static int STREAMONRSPID = 134;
  public final static int STREAMOFFID    = 7;
  public final static int STREAMOFFRSPID = 135;
  public final static int SETUPID     = 8;
  public final static int SETUPRSPID  = 136;
  public final static int GETERRORSID     = 9;
  public final static int GETERRORSRSPID  = 137;
  public final static int STREAMID    = 143;
  /**
   * Uses a fixed 256-slot buffer; the length byte is a placeholder until frame().
   */
  ECUCmd(int id) {
    bytes = new int[256];
    bytes[0] = 0x5A;
    bytes[1] = 0;
    bytes[2] = id;
    bytesCnt = 3;
  }
  ECUCmd(ECUCmd cmd) {
    bytesCnt = cmd.bytesCnt;
    bytes = new int[bytesCnt];
    System.arraycopy(cmd.bytes,0,bytes,0,bytesCnt);
  }
  void copyData(int[] cmdbuf, int off, int len) {
    bytes = new int[len];
    System.arraycopy(cmdbuf,off,bytes,0,len);
    bytesCnt = len;
  }
  public boolean isStream() {
    return getCmdID() == STREAMID;
  }
  public int getCmdID() {
    // Frames shorter than 4 bytes, which have no checksum, report id 0.
    if (bytesCnt < 4) return 0;
    return bytes[2];
  }
  public int getData(int indx) {
    // Data indexes start after the 3-byte header; out-of-range indexes return -1.
    if (indx+3 >= bytesCnt) {
      return -1;
    } else {
      return bytes[indx+3];
    }
  }
  public int getAddrData(int indx) {
    if (indx+3 >= bytesCnt) {
      return -1;
    } else {
      int value = bytes[indx+3];
      // A first byte of 0xF0 or more starts a two-byte big-endian address, matching addAddrBits;
      // e.g. 0xF1, 0x23 gives 0xF123.
      if (value >= 0xF0) {
        if (indx+4 >= bytesCnt) {
          return -1;
        }
        value = value*256 + bytes[indx+4];
      }
      return value;
    }
  }
  public int getLength() {
    if (bytesCnt < 4) return -1;
    // Excludes the 3 header bytes and the checksum.
    return bytesCnt - 4;
  }
  protected void frame() throws IOException {
    // Example: header plus one data byte gives bytesCnt 4 and length byte 3; after the checksum
    // the frame holds 5 bytes, which is length + 2, as isDone expects.
    bytes[1] = bytesCnt-1;
    // The checksum is the low 8 bits of the sum of all earlier bytes, sync byte included.
    bytes[bytesCnt] = calcChecksum(bytesCnt);
    ++bytesCnt;
    framed = true;
  }
  public int getChecksum() {
    if (bytesCnt > 3) {
      return bytes[bytesCnt-1];
    } else {
      return -1;
    }
  }

  protected boolean isFramed() {
    return framed;
  }

  boolean framed = false;
  public void addAddrBits(int loc) {
    if (loc < 0xF0) {
      add8Bits(loc);
    } else {
      add16Bits(loc);
    }
  }
  public void add8Bits(int value) {
    // Clamps the value to the range -128..255.
    if (value < Byte.MIN_VALUE) {
      value = Byte.MIN_VALUE;
    } else if (value > 0xff) {
      value = 0xff;
    }
    bytes[bytesCnt++] = value;
  }
  public void add16Bits(int value) {
    if (value < Short.MIN_VALUE) {
      value = Short.MIN_VALUE;
    } else if (value > 0xffff) {
      value = 0xffff;
    }
    // Writes the high byte first, so getAddrData reads it back in the same order.
    bytes[bytesCnt++] = (value & 0xff00) >> 8; 
    bytes[bytesCnt++] = (value & 0x00ff);
  }
  public boolean isDone() {
    if (bytesCnt == 0) {
      return false;
    }
    // A first byte other than the sync byte counts as done at once, so the caller gets the stray
    // byte back.
    if (bytes[0] != 0x5A) {
      return true;
    }
    if (bytesCnt < 4) {
      return false;
    }
    // Done once the count reaches the length byte plus 2, covering the sync byte and the length
    // byte itself.
    return bytesCnt == bytes[1]+2;
  }
  public boolean isValid() {
    if (bytesCnt < 4) {
      return false;
    }
    if (bytes[0] != 0x5A) {
      return false;
    }
    // The last byte must equal the checksum of everything before it.
    if (bytes[bytesCnt-1] == calcChecksum(bytesCnt-1)) {
      return true;
    } else {
      return false;
    }
  }
  protected int calcChecksum(int len) {
    int checksum = 0;
    for (int i = 0; i < len; i++) {
      checksum += bytes[i];
      checksum &= 0xff;
    }
    return checksum;
  }
  protected int[] bytes = null;
  protected int bytesCnt = 0;
}
