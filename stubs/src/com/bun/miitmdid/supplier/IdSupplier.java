// Stand-in for the MSA OAID SDK (com.bun.miitmdid): not served by any registry here; a plain device stand-in deriving stable ids from ANDROID_ID.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();

    void shutDown();
}
