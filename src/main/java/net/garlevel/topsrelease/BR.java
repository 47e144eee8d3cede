/*
 * Declares one constant, _all, set to zero, and nothing else.
 */
package net.garlevel.topsrelease;

public class BR {
  public static final int _all = 0;
}
