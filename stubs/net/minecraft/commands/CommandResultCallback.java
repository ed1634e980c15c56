// Stand-in for Minecraft's CommandResultCallback (1.21): told whether a command succeeded.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    void onResult(boolean success, int result);
}
