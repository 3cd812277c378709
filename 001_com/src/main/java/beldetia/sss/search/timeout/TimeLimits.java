/*
 * Static factories for time limits: one shared Eternity instance, or a countdown timer built on
 * Tickers.millisecondTicker().
 */
package beldetia.sss.search.timeout;

public class TimeLimits {

    private static final Eternity ETERNITY = new Eternity();

    public static Eternity eternity() {
        return ETERNITY;
    }

    public static CountDownTimer countDownFrom(long millis) {
        return new CountDownTimer(Tickers.millisecondTicker(), millis);
    }
}
