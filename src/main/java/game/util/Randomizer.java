package game.util;

import java.util.Random;

public final class Randomizer {
    // Objects
    Random random;

    public Randomizer() {
        this.random = new Random();
    }

    /**
     * Generates a random integer between 0 and bound - 1.
     */
    public final int nextBounded(int bound) {
        // The unsigned shift clears the sign bit, so the result is never negative. bound must be
        // positive, or the modulo throws.
        return (this.random.nextInt() >>> 1) % bound;
    }
}
