package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

/**
 * Thrown when an invalid state was encountered (i.e. comm port closed
 * unexpectedly).
 */
public class InvalidStateException extends IOException {
  
  /**
   * Subclasses IOException, so callers catching IOException also catch this.
   */
  public InvalidStateException() { }
  
  public InvalidStateException(String text) {
    super(text);
  }
}
