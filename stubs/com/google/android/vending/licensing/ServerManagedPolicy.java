/*
 * Stand-in for the licence library's server-managed policy, which cannot be had here. The licence
 * server it stands for always refuses, so the policy never allows access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
