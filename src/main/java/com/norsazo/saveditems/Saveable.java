package com.norsazo.saveditems;

/**
 * An item that can be saved to the saved items: a colour, a colour scheme, a colour selection, a
 * product with a colour, or a visualization.
 */
public interface Saveable {
}
