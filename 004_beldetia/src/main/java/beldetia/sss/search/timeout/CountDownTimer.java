/*
 * Tracks a deadline of duration ticks after the latest start call; isExpired compares the ticker
 * against it, so start must run before the first check.
 */
package beldetia.sss.search.timeout;

import com.google.common.base.Ticker;

public class CountDownTimer implements TimeLimit {

    private long duration;
    private long endTime;

    private Ticker ticker;

    CountDownTimer(Ticker ticker, long duration) {
        this.ticker = ticker;
        this.duration = duration;
    }

    @Override
    public boolean isExpired() {
        return ticker.read() > endTime;
    }

    /**
     * Starts or restarts the countdown.
     */
    public void start() {
        endTime = ticker.read() + duration;
    }
}
