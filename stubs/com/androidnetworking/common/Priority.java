// Stand-in for AndroidNetworking's request Priority. The OkHttp-based replacement keeps it but OkHttp
// has no priorities, so it changes nothing.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
