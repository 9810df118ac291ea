// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModEnvironment.
package net.fabricmc.loader.api.metadata;

public enum ModEnvironment { CLIENT, SERVER, UNIVERSAL }
