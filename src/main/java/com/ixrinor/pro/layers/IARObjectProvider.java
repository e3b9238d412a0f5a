/*
 * Supplies the ARObject that ARView draws each frame and hit-tests on touch.
 */
package com.ixrinor.pro.layers;

public interface IARObjectProvider {
    ARObject getARObject();
}
