// Stand-in for AndroidNetworking's request priority (y1.e_2). The OkHttp-based replacement keeps it
// but OkHttp has no priorities, so it changes nothing.
package y1;

public enum e_2 {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
