// Stand-in for the TapADN ad SDK: the app's answers on what the SDK may read. The stand-in reads
// nothing from the device, so it asks none of them.
package com.tapsdk.tapad;

public abstract class TapAdCustomController {
}
