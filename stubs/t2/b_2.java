// Stand-in for the mobile-ads SDK's interstitial load callback (t2.b_2): a(error) on failure,
// b(ad) with the loaded t2.a_2 on success; the code subclasses it (InterstitialListener).
package t2;

import g2.m_2;

public abstract class b_2 {

    public void a(m_2 error) {
    }

    public void b(Object ad) {
    }
}
