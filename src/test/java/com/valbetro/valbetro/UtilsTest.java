/*
 * Runs the Utils helpers under Robolectric on fixed inputs with hand-worked results: screen
 * geometry and hit tests, hex colour parsing, int arrays where 0 marks an empty slot, and timer
 * text.
 */
package com.valbetro.valbetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 to 17: the Utils helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	@Test
	public void screenGeometry()
	{
		assertEquals(15f, Utils.getScaledRadius(10, 2, 5, 10), 0.001f);
		// Same factors as the radius above, so the square has half-side 15 around (100, 200): 85
		// to 115 and 185 to 215.
		assertEquals(new Rect(85, 185, 115, 215), Utils.getScaledRect(100, 200, 10, 2, 5, 10));
		// width()/2 is taken before scaling: 11 wide at times 2 is 10 to each side
		assertEquals(new Rect(-5, -10, 15, 30), Utils.scaleRect(new Rect(0, 0, 11, 20), 2));
		assertEquals(new Rect(3, -2, 13, 8), Utils.movedRect(new Rect(0, 0, 10, 10), 3, -2));
		// (3, 4) lies exactly 5 from the origin, so a point on the rim counts as inside, while 4.1
		// falls outside.
		assertTrue(Utils.inCircle(3, 4, 0, 0, 5));
		assertFalse(Utils.inCircle(3, 4.1f, 0, 0, 5));

		main.TMainItem item = new main.TMainItem(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).addView(item, new WindowManager.LayoutParams());
		shadowOf(Looper.getMainLooper()).idle();
		// Spanning -40 to 10 is partly visible and counts; a right edge of 0 or a top of 800 only
		// touches the screen border and counts as off screen.
		item.layout(-40, 100, 10, 160);
		assertTrue(Utils.inScreen(item, 480, 800));
		item.layout(-50, 100, 0, 160);
		assertFalse(Utils.inScreen(item, 480, 800));
		item.layout(100, 800, 150, 860);
		assertFalse(Utils.inScreen(item, 480, 800));
	}

	@Test
	public void colourFromHex()
	{
		assertEquals(0x7F00FF10, Utils.HexToInt("7F00FF10"));
		// alpha from 0x80 lands in the sign bit
		assertEquals(0xFFA0B0C0, Utils.HexToInt("FFA0B0C0"));
	}

	@Test
	public void intArrays()
	{
		int[] ids = {5, 7, 5, 0, 7, 5};
		// Calling at every index keeps first occurrences in order and fills the freed slots with
		// 0, which the count below skips.
		for(int i = 0; i < ids.length; i++) Utils.deleteDuplicates(ids, i);
		assertArrayEquals(new int[]{5, 7, 0, 0, 0, 0}, ids);
		assertEquals(2, Utils.getArrayCount(ids));
		assertTrue(Utils.isAdded(ids, 7));
		assertFalse(Utils.isAdded(ids, 6));
	}

	@Test
	public void timerText()
	{
		assertEquals("2:05", Utils.getTimerString(125));
		assertEquals("2", Utils.getHoursText(125));
		assertEquals("05", Utils.getMinutesText(125));
		assertEquals("12", Utils.getMinutesText(12));
		// above 59 the value is read as minutes and shown in whole hours
		assertEquals("02", Utils.getTimerText(150, true));
	}
}
