// Stand-in for Minecraft, written for BravoNix: a count of one item with its components, and its JSON form.
package net.minecraft.world.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps an item, a mutable count and a map of components, which copy() carries over and
 * isSameItemSameComponents compares.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final Gson GSON = new Gson();
    /**
     * Writes {"id", "count", "components"} and reads it back; only JSON data is stood in for.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            JsonObject json = new JsonObject();
            JsonObject components = new JsonObject();
            json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
            json.addProperty("count", stack.count);
            // Each component is written by Gson reflection under its type's name, whereas
            // Minecraft encodes every component with its own codec.
            stack.components.forEach((type, value) -> components.add(type.name(), GSON.toJsonTree(value)));
            if (components.size() > 0) json.add("components", components);
            return DataResult.success((T) json);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = ((JsonElement) input).getAsJsonObject();
                Item item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(json.get("id").getAsString())).orElseThrow();
                ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
                if (json.has("components")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("components").entrySet()) {
                    DataComponentType<?> type = DataComponents.ALL.stream().filter(t -> t.name().equals(e.getKey())).findFirst().orElseThrow();
                    stack.components.put(type, GSON.fromJson(e.getValue(), type.type()));
                }
                return DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error("Not an item stack: " + input);
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    /**
     * Reads only the item's default and ignores any max stack size component, unlike Minecraft.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }
    public <T> T get(DataComponentType<T> type) { return type.type().cast(components.get(type)); }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components);
    }

    /**
     * Count, id, then the custom name and lore where set, as the stand-in server prints menus.
     */
    @Override
    public String toString() {
        Component name = get(DataComponents.CUSTOM_NAME);
        ItemLore lore = get(DataComponents.LORE);
        // Minecraft prints only the count and the item here, with no custom name or lore.
        return count + " " + BuiltInRegistries.ITEM.getKey(item) + (name == null ? "" : " '" + name.getString() + "'")
                + (lore == null ? "" : " " + lore.lines().stream().map(Component::getString).toList());
    }
}
