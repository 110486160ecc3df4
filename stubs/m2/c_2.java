// Stand-in for the mobile-ads SDK's initialization-complete listener (m2.c_2).
package m2;

public interface c_2 {

    void a(b_2 status);
}
