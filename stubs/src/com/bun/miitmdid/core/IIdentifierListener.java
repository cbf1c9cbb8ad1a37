// Stand-in for the MSA OAID SDK (com.bun.miitmdid): not served by any registry here; a plain device stand-in deriving stable ids from ANDROID_ID.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
