// Stand-in for Minecraft, written for BravoNix: a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Null where the text is no namespace:path of lower-case letters, digits, '_', '-', '.' (and
     * '/' in the path); without a namespace it is minecraft.
     */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        // ":stone" gives null; the game reads it as minecraft:stone.
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(namespace, path) : null;
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
