package com.dorbefen.locationmanager.util;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class StringTemplateTest {
    private static HashMap<String, String> variables() {
        HashMap<String, String> variables = new HashMap<>();
        variables.put("name", "Ada");
        variables.put("city", "Paris");
        return variables;
    }

    @Test
    public void tagsAreFilledAndOtherTextKept() throws Exception {
        // Only <%=key%> tags are filled. "<b>" and "<%x 5%", which has no '=', stay as text.
        assertEquals("Hi Ada from Paris <b> <%x 5%",
                new StringTemplate("Hi <%=name%> from <%=city%> <b> <%x 5%").render(variables()));
    }

    @Test
    public void missingKeyAndUnterminatedTagThrow() {
        // A key not in the map gives IllegalArgumentException. A "<%=" tag without a closing "%>"
        // gives IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> new StringTemplate("<%=country%>").render(variables()));
        assertThrows(IllegalStateException.class, () -> new StringTemplate("Hi <%=name").render(variables()));
    }

    @Test
    public void mergeKeepsBothAndTheSecondWins() throws Exception {
        // b is in both, and the second object's 3 wins.
        JSONObject merged = JsonKeys.merge(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3,\"c\":4}"));

        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }
}
