package com.squareup.a;

/**
 * Stand-in for a Square library entry point under its shrunk name: a is its shared instance.
 */
public class a {
    public static final a a = new a();
}
