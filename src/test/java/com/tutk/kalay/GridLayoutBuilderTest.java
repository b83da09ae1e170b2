package com.tutk.kalay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

/**
 * The builder with the arguments ChannelViewActivity's grid modes give MultiViewFragment
 * (views, columns - 1, isSame).
 */
public class GridLayoutBuilderTest {

    private static String spans(List<DemoItem> items) {
        StringBuilder text = new StringBuilder();
        for (DemoItem item : items)
            text.append(item.getColumnSpan()).append('x').append(item.getRowSpan()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void evenModesGiveOneSmallTilePerSlot() {
        assertEquals("1x1 1x1", spans(new GridLayoutBuilder().buildItems(2, 2, 0, true)));
        assertEquals("1x1 1x1 1x1 1x1", spans(new GridLayoutBuilder().buildItems(4, 4, 1, true)));
        assertEquals("1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1 1x1", spans(new GridLayoutBuilder().buildItems(9, 9, 2, true)));
    }

    /**
     * Six tiles in three columns: a 2x2 tile and five 1x1 tiles fill the 3x3 cells.
     */
    @Test
    public void sixTileModeMakesTheFirstTileBig() {
        List<DemoItem> items = new GridLayoutBuilder().buildItems(6, 6, 2, false);
        assertEquals("2x2 1x1 1x1 1x1 1x1 1x1", spans(items));
        int cells = 0;
        for (DemoItem item : items)
            cells += item.getColumnSpan() * item.getRowSpan();
        assertEquals(9, cells);
    }
}
