/*
 * Stand-in for the Coral engine's Component base class (not the original engine).
 */
package Coral.Util;

public abstract class Component {
}
