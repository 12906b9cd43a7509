// Stand-in for Minecraft, written for BravoNix: an enchantment's name and highest level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    public int getMaxLevel() { return maxLevel; }

    /**
     * The name with the level in Roman numerals, left out for an enchantment that has only level 1.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        String name = enchantment.value().description().getString();
        if (level == 1 && enchantment.value().maxLevel() == 1) return Component.literal(name);
        // Plain text; Minecraft colours curses red, others gray.
        return Component.literal(name + " " + (level >= 1 && level <= LEVELS.length ? LEVELS[level - 1] : String.valueOf(level)));
    }
}
