// Stand-in for Fabric's Kit: something Fabric.with accepts.
package io.fabric.sdk.android;

public abstract class Kit {
}
