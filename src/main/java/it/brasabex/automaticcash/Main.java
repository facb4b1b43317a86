/*
 * Declares a program entry point whose main method does nothing with its arguments.
 */
package it.brasabex.automaticcash;

public class Main {

    public static void main(String[] args) {
    }
}
