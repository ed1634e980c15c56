// Stand-in for Brigadier's RequiredArgumentBuilder: a node that takes any word its type parses.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

/**
 * Extends LiteralArgumentBuilder under literal "<name>"; Brigadier's extends ArgumentBuilder
 * instead.
 */
public class RequiredArgumentBuilder<S, T> extends LiteralArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        super("<" + name + ">");
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }
}
