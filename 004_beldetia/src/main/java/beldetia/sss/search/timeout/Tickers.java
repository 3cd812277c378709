/*
 * Supplies one shared Ticker that reads wall-clock milliseconds, so countdown durations built on
 * it are in milliseconds.
 */
package beldetia.sss.search.timeout;

import com.google.common.base.Ticker;

public class Tickers {

    private static final Ticker MILLISECOND_TICKER = new Ticker() {
        @Override
        public long read() {
            return System.currentTimeMillis();
        }
    };

    public static Ticker millisecondTicker() {
        return MILLISECOND_TICKER;
    }
}
