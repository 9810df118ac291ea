// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModDependency.
package net.fabricmc.loader.api.metadata;

public record ModDependency(Kind getKind, String getModId) {
    public enum Kind {
        DEPENDS("depends"), RECOMMENDS("recommends"), SUGGESTS("suggests"), CONFLICTS("conflicts"), BREAKS("breaks");

        private final String key;

        Kind(String key) {
            this.key = key;
        }

        /** The fabric.mod.json key of this kind. */
        public String getKey() {
            return key;
        }
    }
}
