/*
 * Stand-in for the Matisse picker library's Glide image engine: the system's picker draws its own
 * thumbnails, so this engine has nothing to load (see Matisse.java).
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
