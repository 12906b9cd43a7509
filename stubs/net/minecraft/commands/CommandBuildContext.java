// Stand-in for Minecraft, written for BravoNix: what command arguments may look up while commands are built; unused here.
package net.minecraft.commands;

public final class CommandBuildContext {
}
