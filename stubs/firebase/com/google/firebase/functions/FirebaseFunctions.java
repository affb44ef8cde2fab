/*
 * Stand-in for Firebase Cloud Functions, which is not served: the app only declares fields of
 * this type and calls none of its members.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
}
