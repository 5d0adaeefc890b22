/*
 * Two generic callback shapes: one takes a single Pair result, the other has separate success and
 * failure types.
 */
package com.dalvevo.android.internal;

import android.util.Pair;

public final class CallBack {
    public interface WithPair<A, B> {
        void run(Pair<A, B> data);
    }

    public interface RequestWith<S, F> {
        void successful(S data);

        void failure(F error);
    }
}
