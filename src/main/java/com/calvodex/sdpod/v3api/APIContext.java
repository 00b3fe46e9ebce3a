/*
 * Keeps a stack of the API calls in progress for each thread, so nested calls can find the
 * innermost one; the processor pushes a call on entry and pops it on exit.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The API calls in progress on this thread: the innermost one is the current call.
 */
public class APIContext {

    /**
     * withInitial gives every thread its own empty deque on first use, so get never returns null
     * and calls on other threads never show here.
     */
    private static final ThreadLocal<Deque<APIRequest>> CALLS = ThreadLocal.withInitial(ArrayDeque::new);

    /** The call in progress, or null outside the API. */
    public static APIRequest getAPIRequest() {
        return CALLS.get().peek();
    }

    /** The user the current call runs as, else the signed-in user. */
    public static Long getLoggedInUserId() {
        APIRequest request = getAPIRequest();
        return request != null && request.userId != null ? request.userId : MDHThreadLocal.getUserId();
    }

    /** The path of the current call, read into its entity, id, parents and operation; null outside the API. */
    public static URIParseResult getURIContext() {
        APIRequest request = getAPIRequest();
        return request == null ? null : request.uriContext;
    }

    static void enter(APIRequest request) {
        CALLS.get().push(request);
    }

    /**
     * Must pair with enter; pop on an empty deque throws NoSuchElementException.
     */
    static void exit() {
        CALLS.get().pop();
    }
}
