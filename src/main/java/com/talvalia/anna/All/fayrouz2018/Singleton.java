/*
 * The JVM creates the single instance on first access to InstanceHolder, and the private
 * constructor prevents any other instance.
 */
package com.talvalia.anna.All.fayrouz2018;

public final class Singleton {
    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }

    private Singleton() {

    }
}
