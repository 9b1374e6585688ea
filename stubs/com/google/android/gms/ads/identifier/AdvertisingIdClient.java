// Stand-in for Play services' AdvertisingIdClient (no registry serves it): this device's advertising id, a
// random id made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
  private static final String DEVICE_ID = UUID.randomUUID().toString();

  private AdvertisingIdClient() {
  }

  public static Info getAdvertisingIdInfo(Context context)
      throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    // Unlike Play services, this also answers on the main thread.
    return new Info(DEVICE_ID);
  }

  public static final class Info {
    private final String id;

    public Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
