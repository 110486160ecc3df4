// Stand-in for the mobile-ads SDK's initialization status (m2.b_2): the stand-in has no adapters,
// so it carries nothing.
package m2;

public class b_2 {
}
