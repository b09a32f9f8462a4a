// Stand-in for the analytics service's listener type (an obfuscated name that no registry serves):
// the agent calls a() when a session starts.
package com.flurry.android;

public interface b {
    void a();
}
