package com.quamefen.dataconnect;

import com.quamefen.util.ChainedRuntimeException;

/**
 * Runtime representation of exceptions during rows operations.
 */
public class RowException extends ChainedRuntimeException {

  /**
   * Creates an exception with a reason and its cause
   */
  RowException(String reason, Throwable cause) {
    super(reason, cause);
  }

  RowException(String reason) {
    super(reason);
  }
}
