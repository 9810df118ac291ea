// Stand-in for GrimAC's ac.grim.grimac.api.plugin.GrimPlugin (who a subscription belongs to).
package ac.grim.grimac.api.plugin;

public record GrimPlugin(Object context) {
}
