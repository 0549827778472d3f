/*
 * Checked exception type carrying an optional message and no added state.
 */
package com.android.vending.licensing.a;

public final class b extends Exception
{
    public b()
    {
    }

    public b(String message)
    {
        super(message);
    }
}
