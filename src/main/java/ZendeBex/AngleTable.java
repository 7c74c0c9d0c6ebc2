package ZendeBex;

// acos in whole degrees: values[q] = acos(q / 1000), 90 down to 0.
public final class AngleTable {
    public static final int[] values = new int[1001];

    static {
        for (int q = 0; q < values.length; q++) {
            int d = 90;
            // Comparing at the half-degree mark is what rounds.
            while (d > 0 && Math.cos(Math.toRadians(d - 0.5)) * 1000 <= q) {
                d--;
            }
            values[q] = d;
        }
    }
}
