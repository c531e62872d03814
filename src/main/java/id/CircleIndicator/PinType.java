/*
 * Lists why a PIN is requested. Its only value is payment confirmation.
 */
package id.CircleIndicator;

/**
 * What a PIN is asked for.
 */
public enum PinType {
    CONFIRM_PAYMENT
}
