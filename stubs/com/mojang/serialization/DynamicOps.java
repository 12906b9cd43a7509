// Stand-in for Mojang's DataFixerUpper, written for BravoNix: names the data format T that a codec reads and writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
