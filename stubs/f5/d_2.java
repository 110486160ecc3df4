// Stand-in for the consent SDK's (UMP) request parameters (f5.d_2) and their builder a_2; the
// stand-in only keeps the under-age flag the code sets.
package f5;

public class d_2 {
    final boolean underAge;

    d_2(boolean underAge) {
        this.underAge = underAge;
    }

    /** Stand-in for the parameters builder: b(underAge), a() builds. */
    public static class a_2 {
        private boolean underAge;

        public a_2 b(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public d_2 a() {
            return new d_2(underAge);
        }
    }
}
