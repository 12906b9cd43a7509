// Stand-in for Minecraft, written for BravoNix: how a slot in a menu was clicked.
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
