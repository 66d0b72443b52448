/*
 * Holds four plain int values with no checks and no events, so any width or height can be stored,
 * including zero or a negative value.
 */
package com.xk72.charles.config;

/**
 * A saved window position and size.
 */
public class Rectangle {

    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Leaves all four values at zero, which reads as an empty rectangle at the origin.
     */
    public Rectangle() {
    }

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
