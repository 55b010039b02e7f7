/*
 * Immutable pair of counts from one upload pass: items skipped and items uploaded.
 */
package com.obberel.sensorfusioninference.tracking.service;

public class UploadInfo {
  private final int skipped;
  private final int uploaded;

  /**
   * Arguments come in the order skipped, then uploaded.
   */
  public UploadInfo(int skipped, int uploaded) {
    this.skipped = skipped;
    this.uploaded = uploaded;
  }

  public int getUploaded() {
    return uploaded;
  }

  public int getSkipped() {
    return skipped;
  }
}
