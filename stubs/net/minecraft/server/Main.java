// Stand-in for the Minecraft server's start, written for BravoNix: runs the lines typed on standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    /**
     * Starts the server, runs each line until "stop" or the end of input, then stops it.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer();
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try { server.handle(line); } catch (RuntimeException e) { System.out.println("Error: " + e); }
        }
        server.stop();
    }
}
