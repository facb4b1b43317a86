package it.brasabex.stubs.drawers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in, not the device: the cash a drawer stand-in holds, by denomination in cents. It
 * starts empty and changes only with what is inserted (payments, refills) and paid out (change,
 * withdrawals). Shared by the drawer stand-ins of stubs/devices.
 */
public class CashBox {
    public static final int[] EURO = {50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};

    private final TreeMap<Integer, Integer> pieces = new TreeMap<>();

    public synchronized void insert(int cents, int count) {
        pieces.merge(cents, count, Integer::sum);
    }

    public synchronized long total() {
        long t = 0;
        for (Map.Entry<Integer, Integer> e : pieces.entrySet())
            t += (long) e.getKey() * e.getValue();
        return t;
    }

    public synchronized int count(int cents) {
        return pieces.getOrDefault(cents, 0);
    }

    public synchronized Map<Integer, Integer> content() {
        return new TreeMap<>(pieces);
    }

    /**
     * Pays out up to amount cents, largest pieces first, and returns what was paid out; the rest
     * (amount less the paid out total) is what the drawer could not give.
     */
    public synchronized Map<Integer, Integer> payOut(long amount) {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (int d : EURO) {
            int n = (int) Math.min(amount / d, count(d));
            if (n > 0) {
                pieces.put(d, count(d) - n);
                out.put(d, n);
                amount -= (long) n * d;
            }
        }
        return out;
    }

    /**
     * Empties the drawer and returns what it held.
     */
    public synchronized Map<Integer, Integer> empty() {
        Map<Integer, Integer> all = content();
        pieces.clear();
        return all;
    }

    public static long sum(Map<Integer, Integer> cash) {
        long t = 0;
        for (Map.Entry<Integer, Integer> e : cash.entrySet())
            t += (long) e.getKey() * e.getValue();
        return t;
    }
}
