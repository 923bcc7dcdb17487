package com.norsazo.colour.collection;

import java.util.List;

/**
 * How a collection lays its colours out: a grid of rows by columns, each colour in a cell that may
 * span several rows and columns (read from the collection's "colourArrangement").
 */
public class ColourArrangement {
    private int rows;
    private int columns;
    private List<Cell> cells;

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public List<Cell> getCells() {
        return cells;
    }

    /**
     * A colour's cell at row and column; rowSpan and colSpan stay 1, a single cell, unless the
     * data sets them.
     */
    public static class Cell {
        public int colourId;
        public int row;
        public int column;
        public int rowSpan = 1;
        public int colSpan = 1;
    }
}
