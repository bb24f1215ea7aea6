package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

/**
 * Application-level exception thrown during initial comm with an ECU when
 * the ECU is not compatible.
 */
public class IncompatibleException extends IOException {

  /**
   * Subclasses IOException, so callers catching IOException also catch this.
   */
  public IncompatibleException() { }

  public IncompatibleException(String text) {
    super(text);
  }
  
}
