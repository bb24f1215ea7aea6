/*
 * Opens /dev/ttyS0 through the gnu.io serial API at 9600 baud, 8 data bits, 1 stop bit and no
 * parity, then prints every received byte as a hex line until the stream ends. Any error is
 * printed and the program exits with status 1.
 */
package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Formatter;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;

public class DumpPort {
    
  public static void main(String[] args) {
    CommPortIdentifier portid = null;
    try {
      portid = CommPortIdentifier.getPortIdentifier("/dev/ttyS0");
      // Waits up to 2000 ms for the port, registering the owner name "ECU".
      SerialPort port = (SerialPort)portid.open("ECU",2000);
      port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      port.setRTS(false);
      port.setDTR(true);
      InputStream is = port.getInputStream();
      int b;
      while ((b = is.read()) != -1) {
        System.out.println("0x"+Formatter.toHex2(b));
      }
    } catch (Throwable exc) {
      System.err.println(exc);
      System.exit(1);
    }
  }
}
