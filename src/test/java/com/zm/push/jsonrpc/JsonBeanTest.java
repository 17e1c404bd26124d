/*
 * Checks how JsonBean parses objects and arrays. get on an object returns the value or null, and
 * isList tells an array from an object. Unparsable text, empty text, "{}" and "[]" all count as
 * empty, and getObject is null for unparsable input.
 */
package com.zm.push.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonBeanTest {
	@Test
	public void objectsArraysAndTheRest() {
		JsonBean o = new JsonBean("{\"pushList\":[1],\"a\":\"x\"}");
		assertFalse(o.isEmpty());
		assertFalse(o.isList());
		assertEquals("x", o.get("a"));
		assertNull(o.get("b"));
		assertTrue(new JsonBean(o.get("pushList").toString()).isList());
		JsonBean a = new JsonBean("[{\"a\":1},{}]");
		assertFalse(a.isEmpty());
		assertTrue(a.isList());
		assertEquals(1, a.getArray().optJSONObject(0).optInt("a"));
		for (String s : new String[] {"not json", "", "{}", "[]"}) assertTrue(s, new JsonBean(s).isEmpty());
		assertNull(new JsonBean("not json").getObject());
	}
}
