/*
 * Declares an empty public class with no fields or methods.
 */
package net.garlevel.topsrelease;

public class DataBindingTriggerClass {}
