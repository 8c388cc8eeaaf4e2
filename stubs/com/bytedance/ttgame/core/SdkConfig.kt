// Stand-in for the game SDK's configuration that the SDK hands to its modules.
package com.bytedance.ttgame.core

class SdkConfig {
    /** True when the SDK talks to its BOE (test) environment. */
    @JvmField
    var mIsBoe = false
}
