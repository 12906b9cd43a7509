// Stand-in for Minecraft, written for BravoNix: something in the world with a UUID and a name.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private final String name;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Component getName() { return Component.literal(name); }
}
