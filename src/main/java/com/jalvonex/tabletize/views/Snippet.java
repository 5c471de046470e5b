/*
 * Declares an empty main method that performs no work when run.
 */
package com.jalvonex.tabletize.views;

public class Snippet {
    public static void main(String[] args) {
    }
}
