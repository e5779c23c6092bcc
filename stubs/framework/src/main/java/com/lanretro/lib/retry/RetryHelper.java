// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

import java.util.Map;

/**
 * Stand-in for the framework's retry helper: an exponential backoff whose first pause doubles on
 * each call up to a cap. The standard settings read retry_initial_pause_millis and
 * retry_max_pause_millis (defaults 1000 and 60000); the fast settings read
 * fast_retry_initial_pause_millis and fast_retry_max_pause_millis (defaults 100 and 5000).
 */
public final class RetryHelper {

    private final long initialPauseMillis;
    private final long maxPauseMillis;

    private RetryHelper(final long initialPauseMillis, final long maxPauseMillis) {
        this.initialPauseMillis = initialPauseMillis;
        this.maxPauseMillis = maxPauseMillis;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Backoff newBackoff() {
        return new Backoff();
    }

    public static final class Builder {
        private long initialPauseMillis = 1000;
        private long maxPauseMillis = 60_000;

        public Builder standardSettings(final Map<String, Object> config) {
            return settings(config, "", 1000, 60_000);
        }

        public Builder fastSettings(final Map<String, Object> config) {
            return settings(config, "fast_", 100, 5000);
        }

        private Builder settings(final Map<String, Object> config, final String prefix,
                                 final long initialDefault, final long maxDefault) {
            final FlexMap map = FlexMap.over(config);
            initialPauseMillis = map.getPositiveLong(prefix + "retry_initial_pause_millis", initialDefault);
            maxPauseMillis = map.getPositiveLong(prefix + "retry_max_pause_millis", maxDefault);
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(initialPauseMillis, maxPauseMillis);
        }
    }

    /**
     * The pauses of one request's retries.
     */
    public final class Backoff {
        private long next = initialPauseMillis;

        public long nextPauseMillis() {
            final long pause = Math.min(next, maxPauseMillis);
            next = Math.min(next * 2, maxPauseMillis);
            return pause;
        }
    }
}
