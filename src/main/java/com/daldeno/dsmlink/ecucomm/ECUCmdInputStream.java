/*
 * Runs a daemon reader thread that rebuilds protocol frames from a raw input stream. readNext
 * copies incoming bytes into cmdbuf and runs doState. doState is a state machine that finds the
 * 0x5A sync byte, checks the length byte against what each command id allows, waits for the whole
 * frame and verifies the checksum. Stream frames refresh the streaming timestamp and go to
 * listeners as a slice of cmdbuf. Other reply frames are copied into the caller's ECUCmd and
 * returned. run repeats readNext and forwards commands to listeners until the stream ends, a stop
 * is requested, or more than 10 errors occur in a row.
 */
package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ECUCmdInputStream extends Thread implements ECUCmdInputStreamListener {
  /**
   * Adding a listener that is already registered does nothing.
   */
  public synchronized void addECUCmdInputStreamListener(ECUCmdInputStreamListener listener) {
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }
  public synchronized void removeECUCmdInputStreamListener(ECUCmdInputStreamListener listener) {
    listeners.removeElement(listener);
  }
  ECUCmdInputStream(InputStream _is) {
    debug = Debug.doDebug(Debug.DBG_IO_MASK);
    is = _is;
    setDaemon(true);
  }
  boolean isStreaming() {
    // Streaming counts as active for one second after the last stream frame.
    return (System.currentTimeMillis() - lastStream) < 1000L;
  }
  public void run() {
    ECUCmd cmd = new ECUCmd();
    int failCount = 0;
    while (!stopNow) {
      try {
        if (readNext(cmd)) {
          if (!listeners.isEmpty()) {
            // The same ECUCmd object is refilled for every frame, so listeners must copy anything
            // they keep.
            gotECUCmd(cmd);
          }
          failCount = 0;
        } else {
          break;
        }
      } catch (ThreadDeath exc) {
        // Rethrows ThreadDeath so Thread.stop still ends the thread instead of counting as a
        // failure.
        throw exc;
      } catch (Throwable exc) {
        // The count resets after each good frame, so only eleven errors in a row end the thread.
        if (++failCount > 10) {
          break;
        }
      }
    }
  }
  void setStreaming(boolean val) {
    if (!val) {
      lastStream = 0L;
    } else {
      lastStream = System.currentTimeMillis();
    }
  }
  synchronized void close() throws IOException {
    is.close();
    is = null;
  }
  void requestStop() {
    stopNow = true;
    // stopNow is checked again after each read returns.
    interrupt();
  }


  boolean stopNow = false;
  boolean readNext(ECUCmd cmd) throws IOException {
    return readNext(cmd,false);
  }
  boolean readNext(ECUCmd cmd, boolean doFake) throws IOException {
    int sz;
    int i;
    while (true) {
      // clear out buffer that we were not streaming out
      if (bufptr == buflen) {
        // Rewinds only while hunting for sync; in the middle of a frame, the read bytes are kept
        // so the frame stays contiguous.
        if (state == NEEDSYNC) {
          bufptr = 0;
          buflen = 0;
        } 
        // Reads no more than the free space left in cmdbuf, since both buffers hold 1024 entries.
        sz = is.read(bytebuf,0,bytebuf.length-buflen);
        if (debug) {
          Debug.logLine("Read " + sz  + " bytes");
        }
        // End of stream or a stop request makes readNext return false.
        if (sz == -1) break;
        if (stopNow) break;
        if (echoOS != null) {
          echoOS.write(bytebuf,0,sz);
        }
        i = 0;
        while (i < sz) {
          // Stores bytes as unsigned values 0..255, so comparisons with 0x5A and ids above 127
          // work.
          cmdbuf[buflen++] = bytebuf[i++] & 0xff;
          if (debug) {
            Debug.logLine("  Input: 0x" +
                          Formatter.toHex2(cmdbuf[buflen-1]) +
                          " (" + cmdbuf[buflen-1] + ")");
          }
        }
      }
      doState(doFake);
      if (state == DONE) {
        state = NEEDSYNC;
        // cmdptr marks the sync byte, so cmdptr+2 is the command id, and bufptr is now one past
        // the checksum.
        if (cmdbuf[cmdptr+2] == ECUCmd.STREAMID) {
          lastStream = System.currentTimeMillis();
          if (!listeners.isEmpty()) {
            // The offset points into cmdbuf, which later reads overwrite, so listeners must copy
            // what they keep. The length leaves out the checksum byte before bufptr.
            gotStreamData(cmdbuf,cmdptr+3,bufptr-cmdptr-4);
          }
        } else {
          // The copied length runs from the sync byte through the checksum.
          cmd.copyData(cmdbuf,cmdptr,bufptr-cmdptr);
          return true;
        }
      }
      // buffer full in the middle of a frame: move the partial frame to the front
      if (buflen == cmdbuf.length && state != NEEDSYNC) {
        // bufptrexp is an absolute index, so it shifts with the frame.
        bufptrexp -= cmdptr;
        bufptr = 0;
        while (cmdptr < buflen) {
          cmdbuf[bufptr++] = cmdbuf[cmdptr++];
        }
        buflen = bufptr;
        cmdptr = 0;
      }
    }
    return false;
  }
  /**
   * Advances bufptr one byte per pass over the buffered input. Returns when the input runs out, or
   * right after a complete reply frame, leaving state DONE and bufptr one past its checksum.
   */
  private final void doState(boolean doFake) {
    int chksum;
    while (true) {
      if (bufptr == buflen) return;
      switch (state) {
      case NEEDSYNC:
        if (cmdbuf[bufptr] == 0x5A) {
          // Remembers where the frame starts so a failed frame can be rescanned from the next
          // byte.
          cmdptr = bufptr;
          state = NEEDLEN;
        }
        break;
      case NEEDLEN:
        if (cmdbuf[bufptr] == 0x5A) {// restart the frame at a repeated sync byte
          cmdptr = bufptr;
        } else if (bufptr == cmdptr+1) {
          // bufptrexp is the index of the checksum byte: with cmdptr 0 and a length byte of 4, the
          // checksum sits at index 5.
          bufptrexp = cmdptr + cmdbuf[bufptr] + 1;
          state = NEEDCMD;
        } else {
          state = GOTOSYNC;
        }
        break;
      case NEEDCMD:
        if (bufptr == cmdptr+2) {
          // diff is 3 plus the number of data bytes; for example, a frame with no data has length
          // byte 2 and diff 3.
          int diff = bufptrexp-cmdptr;
          switch (cmdbuf[bufptr]) {
          case ECUCmd.SETLOCID:
            if (diff >= 5) state = WAITLEN;
            else           state = GOTOSYNC;
            break;
          case ECUCmd.GETLOCID:
            if (diff == 5 || diff == 6) state = WAITLEN;
            else           state = GOTOSYNC;
            break;
          case ECUCmd.SETTABLEID:
          case ECUCmd.GETTABLERSPID:
          case ECUCmd.GETBASERSPID:
          case ECUCmd.SETUPRSPID:
          case ECUCmd.GETERRORSRSPID:
          case ECUCmd.STREAMID:
            state = WAITLEN;
            break;
          case ECUCmd.GETTABLEID:
          case ECUCmd.GETBASEID:
          case ECUCmd.STREAMONID:
          case ECUCmd.STREAMOFFID:
          case ECUCmd.SETUPID:
          case ECUCmd.SETLOCRSPID:
          case ECUCmd.SETTABLERSPID:
          case ECUCmd.STREAMONRSPID:
          case ECUCmd.STREAMOFFRSPID:
            if (diff == 3) state = WAITLEN;
            else           state = GOTOSYNC;
            break;                    
          case ECUCmd.GETERRORSID:
            if (diff == 4) state = WAITLEN;
            else           state = GOTOSYNC;
            break;                    
          case ECUCmd.GETLOCRSPID:
            if (diff >= 4) state = WAITLEN;
            else           state = GOTOSYNC;
            break;                    
          default:
            state = GOTOSYNC;
          }
        } else {
          state = GOTOSYNC;
        }
        break;
      case WAITLEN:
        // Reaching bufptrexp means bufptr sits on the checksum byte.
        if (bufptr == bufptrexp) {
          state = DONE;
        }
        break;
      default:
        state = GOTOSYNC;
      }
      if (state == DONE) {
        // check chksum is ok
        chksum = 0;
        // Sums from the sync byte through the last data byte, the same way as ECUCmd.calcChecksum.
        for (int i = cmdptr; i < bufptr; i++) {
          chksum += cmdbuf[i];
          chksum &= 0xff;
        }
        if (chksum == cmdbuf[bufptr]) {
          if ((cmdbuf[cmdptr+2] & 0x80) == 0x80 ||
              doFake) { // a reply to a blocking call.
            ++bufptr;
            return;
          } else {
            // A valid request frame without doFake is dropped, and scanning continues after it.
            state = NEEDSYNC;
          }
        } else {
          // checksum mismatch: assume we are out of sync.
          state = GOTOSYNC;
        }
      } 
      if (state == GOTOSYNC) {
        state = NEEDSYNC;
        // Going back to cmdptr, followed by the increment below, restarts the search one byte
        // after the false sync byte.
        bufptr = cmdptr;
      }
      ++bufptr;
    }
  }
  InputStream is = null;
  OutputStream echoOS = null;
  void setEchoStream(OutputStream _echoOS) {
    echoOS = _echoOS;
  }
        
  byte[] bytebuf = new byte[1024];
  int bufptr = 0;
  int buflen = 0;
  int bufptrexp = 0;
  /**
   * Holds unsigned byte values and has the same size as bytebuf, so a single read always fits.
   */
  int[] cmdbuf = new int[1024];
  int cmdptr = 0;
  private int state = NEEDSYNC;
  static final int GOTOSYNC  = -1;
  static final int NEEDSYNC  = 0;
  static final int NEEDNOSYNC= 1;
  static final int NEEDLEN   = 2;
  static final int NEEDCMD   = 3;
  static final int WAITLEN   = 4;
  static final int DONE      = 5;

  boolean insync = false;

  Vector listeners = new Vector();
  boolean haveListeners = false;
  protected long lastStream = 0;

  boolean debug = false;

  public void gotECUCmd(ECUCmd cmd) {
    Enumeration enumeration = listeners.elements();
    while(enumeration.hasMoreElements()){
      ECUCmdInputStreamListener listener = (ECUCmdInputStreamListener) enumeration.nextElement();
      listener.gotECUCmd(cmd);
    }
  }
  public void gotStreamData(int[] buf, int off, int len) {
    Enumeration enumeration = listeners.elements();
    while(enumeration.hasMoreElements()){
      ECUCmdInputStreamListener listener = (ECUCmdInputStreamListener) enumeration.nextElement();
      listener.gotStreamData(buf,off,len);
    }
  }
}
