/*
 * Small program that shows a static counter shared by every A instance.
 */
package com.ixrinor.pro.data;

public class Test {

    public static class A {
        public int number;

        public A() {
            // Each new A takes the next value of the shared static count.
            this.number = ++count;
        }

        @Override
        public String toString() {
            return number + "";
        }
    }

    public static int count = 0;

    /**
     * Prints "1, 1, 10, 2": a stays 1, b is overwritten to 10, and count is 2 after two
     * constructions.
     */
    public static void main(String[] args) {
        A a = new A();
        A b = new A();
        b.number = 10;
        System.out.println(a + ", " + a + ", " + b + ", " + count);
    }
}
