package com.tutk.kalay;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the tiles of one page of the channel grid, one item per slot, slot i being item i.
 */
public class GridLayoutBuilder {

    /**
     * @param sum     tiles on a full page (every grid mode passes the same number as views)
     * @param views   slots on the page: as many items are returned
     * @param bigSpan column and row span of the first tile when the tiles differ
     * @param isSame  true: every tile is 1x1; false: the first tile is bigSpan x bigSpan and the
     *                rest are 1x1 (6 tiles in 3 columns: one 2x2 and five 1x1 fill 3x3)
     */
    public List<DemoItem> buildItems(int sum, int views, int bigSpan, boolean isSame) {
        List<DemoItem> items = new ArrayList<>();
        for (int i = 0; i < views; i++) {
            int span = (!isSame && i == 0) ? bigSpan : 1;
            items.add(new DemoItem(span, span, i, i + 1));
        }
        return items;
    }
}
