/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.renratro.android.ama.service.http;

public class CallLogResponseHandler {
}
