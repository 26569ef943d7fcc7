/*
 * Checks that ParamParser splits a dash-separated string into zero-based items.
 */
package com.rentara.sdk.core.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamParserTest {
    @Test
    public void itemsInOrderAndEmptyPastTheLast() {
        ParamParser parser = new ParamParser("1-15-640-480-384000-1");
        assertEquals("1", parser.getParamItem(0));
        assertEquals("640", parser.getParamItem(2));
        assertEquals("1", parser.getParamItem(5));
        // Asking past the last item returns an empty string, not an exception.
        assertEquals("", parser.getParamItem(6));
    }
}
