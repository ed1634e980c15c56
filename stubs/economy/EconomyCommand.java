// Stand-in for the economy mod that the default payment command calls; not part of this project.
// "cobbledollars give <player> <amount>" (op level 2) adds the amount to an online player's balance,
// kept in memory only.
package economy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class EconomyCommand {
    private static final Map<String, Long> BALANCES = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("cobbledollars").requires(source -> source.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("amount", StringArgumentType.word()).executes(EconomyCommand::give)))));
    }

    private static int give(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "player");
        String amount = StringArgumentType.getString(context, "amount");
        if (context.getSource().getServer().getPlayerList().getPlayerByName(name) == null)
            throw new CommandSyntaxException("No player was found");
        if (!amount.matches("\\d{1,18}")) throw new CommandSyntaxException("Invalid amount: " + amount);
        long balance = BALANCES.merge(name, Long.parseLong(amount), Long::sum);
        context.getSource().sendSuccess(() -> Component.literal(name + " now has " + balance + " CobbleDollars"), true);
        return 1;
    }
}
