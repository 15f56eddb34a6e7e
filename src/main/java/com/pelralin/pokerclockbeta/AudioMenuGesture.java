/*
 * A release counts only when held 3,000 ms or more and no long press handled it.
 */
package com.pelralin.pokerclockbeta;

final class AudioMenuGesture {
    boolean release(boolean longPressHandled, long durationMillis) {
        return !longPressHandled && durationMillis >= 3_000;
    }
}
