// Stand-in for Mojang's DataFixerUpper, written for BravoNix: the JSON format, as Gson's trees.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
