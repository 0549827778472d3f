// Stand-in for the store licence library's callback interface (it can't be had here):
// a() the licence is allowed, b() it is refused, c() the check failed.
package com.android.vending.licensing;

public interface l
{
    void a();

    void b();

    void c();
}
