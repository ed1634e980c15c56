// Stand-in for Brigadier's CommandDispatcher: runs command lines made of literals and word arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();
    private ResultConsumer<S> consumer = (context, success, result) -> { };

    public void register(LiteralArgumentBuilder<S> command) {
        // Registering a literal that is already there replaces its whole tree in this stub;
        // Brigadier merges the new children into the existing node.
        roots.put(command.getLiteral(), command);
    }

    public void setConsumer(ResultConsumer<S> consumer) {
        this.consumer = consumer;
    }

    /**
     * Follows the words through the tree, a literal child first, else an argument child; a word that
     * matches no child the source may use fails before the command runs. The consumer hears how a
     * command that ran ended.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, LiteralArgumentBuilder<S>> children = roots;
        Map<String, Object> arguments = new HashMap<>();
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = children.get(word);
            if (node == null || node instanceof RequiredArgumentBuilder)
                node = children.values().stream().filter(RequiredArgumentBuilder.class::isInstance).findFirst().orElse(null);
            if (node == null || !node.getRequirement().test(source))
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            if (node instanceof RequiredArgumentBuilder<S, ?> argument)
                arguments.put(argument.getName(), argument.getType().parse(word));
            children = node.getChildren();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        CommandContext<S> context = new CommandContext<>(source, arguments);
        try {
            int result = node.getCommand().run(context);
            consumer.onCommandComplete(context, true, result);
            return result;
        } catch (CommandSyntaxException e) {
            consumer.onCommandComplete(context, false, 0);
            throw e;
        }
    }
}
