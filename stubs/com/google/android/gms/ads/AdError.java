// Stand-in for Google Mobile Ads' AdError (no registry serves the SDK): why a shown ad failed.
package com.google.android.gms.ads;

/**
 * No getters here, unlike the SDK's AdError, which offers getCode and getMessage.
 */
public class AdError {
  private final int code;
  private final String message;

  public AdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return "AdError{code=" + code + ", message=" + message + "}";
  }
}
