// Stand-in for Minecraft, written for BravoNix: the id of a registry entry or of a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
