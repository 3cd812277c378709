/*
 * Deadline timer on a Ticker: start() sets the deadline to now plus the duration (-1 meaning
 * unlimited), and isExpired() reports whether the ticker has passed it.
 */
package beldetia.sss.search.timeout;

import com.google.common.base.Ticker;

public class CountDownTimer implements TimeLimit {

    private static final int ETERNITY = -1;

    private long duration;
    private long deadline;
    private Ticker ticker;

    CountDownTimer(Ticker ticker, long millis) {
        this.ticker = ticker;
        this.duration = millis == ETERNITY ? Long.MAX_VALUE : millis;
    }

    @Override
    public boolean isExpired() {
        return ticker.read() > deadline;
    }

    public void start() {
        long now = ticker.read();
        // Clamps to Long.MAX_VALUE when the sum overflows, so a huge duration never wraps to a
        // deadline in the past.
        deadline = now + duration < now && duration > 0 ? Long.MAX_VALUE : now + duration;
    }
}
