/*
 * Enumerates every combination of indexes, where position i runs from 0 to domainLengths[i]-1,
 * like a mixed-radix counter whose last position changes fastest. nextElement copies the counter
 * into a shared result array, then advances it with step. The enumeration ends once a carry runs
 * past the first position.
 */
package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class BackTrack implements Enumeration<int[]>, Cloneable {
    private int domainLengths[];
    private int currentIdx[];
    private int[] ret;
    private boolean end = false;

    public BackTrack(int domain[][]) {
        domainLengths = new int[domain.length];
        for (int i = 0; i < domain.length; i++)
            domainLengths[i] = domain[i].length;
        init();
    }

    public BackTrack(int domainLengths[]) {
        this.domainLengths = domainLengths;
        init();
    }

    private void init() {
        // A null or empty domain list, or any empty domain, yields no combinations.
        if (domainLengths == null || domainLengths.length == 0) {
            end = true;
            return;
        }

        end = false;
        for (int i = 0; i < domainLengths.length; i++) {
            if (domainLengths[i] == 0) {
                end = true;
                return;
            }
        }

        currentIdx = new int[domainLengths.length];
        ret = new int[domainLengths.length];
    }

    private boolean step() {
        if (end) {
            return false;
        }

        int pos = domainLengths.length - 1;
        // Example with lengths {2,3}: {0,2} becomes {0,3} and carries to {1,0}; after {1,2} the
        // carry leaves position 0, ending after 6 tuples.
        currentIdx[pos]++;

        // carry the overflow towards the first position
        while (pos >= 0) {
            if (currentIdx[pos] < domainLengths[pos]) {
                break;
            }

            currentIdx[pos] = 0;

            pos--;

            if (pos >= 0) {
                currentIdx[pos]++;
            }
        }
        if (pos < 0) {
            end = true;
        }
        return !end;

    }

    public boolean hasMoreElements() {
        return !end;
    }

    public int[] nextElement() {
        if (end)
            throw new NoSuchElementException();

        System.arraycopy(currentIdx, 0, ret, 0, currentIdx.length);
        step();
        // The same array is returned on every call and overwritten by the next, so callers keeping
        // a tuple must copy it.
        return ret;
    }

    public Object clone() throws CloneNotSupportedException {
        BackTrack bt = (BackTrack) super.clone();
        // Gives the clone its own new counter and result arrays, restarting at the first
        // combination.
        bt.init();
        return bt;
    }
}
