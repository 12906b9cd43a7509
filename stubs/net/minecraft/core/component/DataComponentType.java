// Stand-in for Minecraft, written for BravoNix: one kind of data that an item stack can carry.
package net.minecraft.core.component;

public record DataComponentType<T>(String name, Class<T> type) {
}
