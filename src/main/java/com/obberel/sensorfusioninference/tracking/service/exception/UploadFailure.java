/*
 * Checked exception for upload failures that carries only a message string.
 */
package com.obberel.sensorfusioninference.tracking.service.exception;

public class UploadFailure extends Exception {
  public UploadFailure(String message) {
    super(message);
  }
}
