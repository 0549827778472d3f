// Stand-in for the store licence library's checker: the store's licence server can't be
// reached here, so every check is answered as refused. Nothing can make it allow.
package com.android.vending.licensing;

import android.content.Context;

public final class LicenseChecker
{
    private Context context;
    private l callback;

    public LicenseChecker(Context context)
    {
        this.context = context;
    }

    // Starts a check for the callback and answers it: refused.
    public final void check(l callback)
    {
        this.callback = callback;
        callback.b();
    }

    // Ends the check and drops the callback.
    public final void a()
    {
        callback = null;
        context = null;
    }
}
