// Stand-in for Minecraft, written for BravoNix: a firework rocket's flight duration and explosions.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<?> explosions) {
}
