/*
 * Groups two categories for one row; either slot may be null.
 */
package com.lanrilin.ebook.bean;

public class CategoryPair {

    public CategoryBean first;

    public CategoryBean second;
}
