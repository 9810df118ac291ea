// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress (criteria granted so far).
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> required;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(Set<String> required) {
        this.required = Set.copyOf(required);
    }

    /** False when the criterion is unknown or already granted. */
    public boolean grantProgress(String criterion) {
        return required.contains(criterion) && granted.add(criterion);
    }

    public boolean isDone() {
        return !required.isEmpty() && granted.containsAll(required);
    }
}
