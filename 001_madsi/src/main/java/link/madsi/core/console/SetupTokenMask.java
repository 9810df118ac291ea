package link.madsi.core.console;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.slf4j.LoggerFactory;

/**
 * Keeps the token of a {@code madsi setup <token>} command out of the server
 * log: a log line holding one is dropped and logged again with the token
 * replaced by {@code ***}.
 */
public final class SetupTokenMask extends AbstractFilter {

    /** The setup command and its token, the rest of the line (the token may hold spaces); an already masked "***" or the "<token>" placeholder is left alone. */
    private static final Pattern SETUP = Pattern.compile("(/?madsi\\s+setup\\s+)(?!\\*\\*\\*|<token>)[^\\r\\n]+", Pattern.CASE_INSENSITIVE);

    /** The logger config this filter sits on; the masked event is logged again through it. */
    private final LoggerConfig owner;

    private SetupTokenMask(LoggerConfig owner) { this.owner = owner; }

    /**
     * Puts a fresh mask on the root logger and every configured logger,
     * replacing any mask from an earlier install.
     */
    public static void install() {
        try {
            Configuration configuration = ((Logger) LogManager.getRootLogger()).getContext().getConfiguration();

            // LoggerConfig has no equals(), so the set is by reference.
            Set<LoggerConfig> all = Collections.newSetFromMap(new IdentityHashMap<>());
            // Filters sit on each LoggerConfig, so every configured one needs its own mask.
            all.add(configuration.getRootLogger());
            all.addAll(configuration.getLoggers().values());
            for (LoggerConfig config : all) {
                Filter current = config.getFilter();
                // The filter may be a composite, a single filter, or null.
                for (Filter old : current instanceof CompositeFilter composite ? composite.getFiltersArray()
                        : new Filter[]{current}) {
                    // Matched by name, since an earlier mask may come from another class loader.
                    if (old != null && old.getClass().getName().equals(SetupTokenMask.class.getName())) {
                        config.removeFilter(old);
                    }
                }
                SetupTokenMask filter = new SetupTokenMask(config);
                // Started before it is added.
                filter.start();
                config.addFilter(filter);
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger("madsi")
                .warn("[Madsi] Could not install the setup-token log mask: {}", e.toString());
        }
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        Message message = event.getMessage();
        String text = message == null ? null : message.getFormattedMessage();
        String masked = mask(text);
        // Reference comparison, since mask() returns the same instance when nothing matched.
        if (masked == text) return Filter.Result.NEUTRAL;
        // Logged again through the same config, so it reaches the same appenders; this filter then
        // returns NEUTRAL because the token is already "***".
        owner.log(new Log4jLogEvent.Builder(event).setMessage(new SimpleMessage(masked)).build());
        return Filter.Result.DENY;
    }

    /** Returns the same instance when nothing needs masking. */
    static String mask(String text) {
        if (text == null) return null;
        Matcher matcher = SETUP.matcher(text);
        // Replaces every match, keeping group 1: "madsi setup abc123" becomes "madsi setup ***".
        return matcher.find() ? matcher.replaceAll("$1***") : text;
    }
}
