/*
 * Stand-in for the Coral engine's shared services (not the original engine):
 * the random generator and the record store writer used by the game.
 */
package Coral;

import Coral.Util.Resources;

import java.util.Random;

public final class Engine {
    public static Random random = new Random();
    public static Resources store = new Resources();
}
