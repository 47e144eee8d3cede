/*
 * Stand-in for the Square Point of Sale SDK's currency codes: only the one the app uses.
 */
package com.squareup.sdk.pos;

public enum CurrencyCode {
    USD
}
