// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.Suggestions (completions for an input).
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
