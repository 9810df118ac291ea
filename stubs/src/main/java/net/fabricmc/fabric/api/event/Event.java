// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (listeners in ordered phases, called through the invoker).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    /** Phase -> its listeners, phases in the order first seen. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    /** Phase -> the phases that must run after it. */
    private final Map<Identifier, Set<Identifier>> after = new LinkedHashMap<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of the first phase run before those of the second. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) throw new IllegalArgumentException("Tried to add a phase that depends on itself.");
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        after.computeIfAbsent(first, p -> new LinkedHashSet<>()).add(second);
        rebuild();
    }

    /** Orders the phases (each after those that must precede it, else in first-seen order) and remakes the invoker. */
    @SuppressWarnings("unchecked")
    private void rebuild() {
        Map<Identifier, Integer> before = new LinkedHashMap<>();
        for (Identifier phase : phases.keySet()) before.put(phase, 0);
        after.values().forEach(later -> later.forEach(p -> before.merge(p, 1, Integer::sum)));
        List<T> listeners = new ArrayList<>();
        while (!before.isEmpty()) {
            Identifier next = null;
            for (Map.Entry<Identifier, Integer> e : before.entrySet()) {
                if (e.getValue() == 0) {
                    next = e.getKey();
                    break;
                }
            }
            if (next == null) throw new IllegalStateException("Phase ordering cycle among " + before.keySet());
            before.remove(next);
            for (Identifier later : after.getOrDefault(next, Set.of())) before.merge(later, -1, Integer::sum);
            listeners.addAll(phases.get(next));
        }
        T[] array = listeners.toArray((T[]) Array.newInstance(type, 0));
        invoker = invokerFactory.apply(array);
    }
}
