// Stand-in for the mobile-ads SDK's full-screen content callback (g2.l_2). The stand-in ads call:
// a() clicked, b() dismissed, c(error) failed to show, d() impression, e() shown.
package g2;

public abstract class l_2 {

    public void a() {
    }

    public void b() {
    }

    public void c(b_2 error) {
    }

    public void d() {
    }

    public void e() {
    }
}
