/*
 * Single-method callback reporting whether an entered PIN passed checking.
 */
package co.pelrovel;

/**
 * Told by DialogPIN whether the PIN the user typed is right.
 */
public interface OnPinChecked {
    void isPinValid(boolean is_valid);
}
