// Stand-in for the mobile-ads SDK's rewarded-ad load callback (b3.d_2): a(error) on failure,
// b(ad) with the loaded b3.c_2 on success; the code subclasses it (RewardListener).
package b3;

import g2.m_2;

public abstract class d_2 {

    public void a(m_2 error) {
    }

    public void b(Object ad) {
    }
}
