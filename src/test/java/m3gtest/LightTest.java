/*
 * Checks Light: setters read back through getters, a new light's defaults, range checks that throw
 * IllegalArgumentException and keep earlier values, and a duplicate that copies the settings but
 * is a separate object.
 */
package m3gtest;

import static org.junit.Assert.*;

import javax.microedition.m3g.Light;
import org.junit.Test;

public class LightTest {

	@Test
	public void lightJob() {
		Light l = new Light();
		l.setMode(Light.SPOT);
		// The alpha byte 0x7F is dropped, so getColor returns 0x123456.
		l.setColor(0x7F123456);
		l.setIntensity(2.5f);
		l.setAttenuation(0.5f, 0.25f, 0.125f);
		l.setSpotAngle(30);
		l.setSpotExponent(64);
		assertEquals(Light.SPOT, l.getMode());
		assertEquals(0x123456, l.getColor());
		assertEquals(2.5f, l.getIntensity(), 0);
		assertEquals(0.5f, l.getConstantAttenuation(), 0);
		assertEquals(0.25f, l.getLinearAttenuation(), 0);
		assertEquals(0.125f, l.getQuadraticAttenuation(), 0);
		assertEquals(30, l.getSpotAngle(), 0);
		assertEquals(64, l.getSpotExponent(), 0);
	}

	@Test
	public void freshLightHasDefaults() {
		Light l = new Light();
		assertEquals(Light.DIRECTIONAL, l.getMode());
		assertEquals(0xFFFFFF, l.getColor());
		assertEquals(1, l.getIntensity(), 0);
		assertEquals(1, l.getConstantAttenuation(), 0);
		assertEquals(0, l.getLinearAttenuation(), 0);
		assertEquals(0, l.getQuadraticAttenuation(), 0);
		assertEquals(45, l.getSpotAngle(), 0);
		assertEquals(0, l.getSpotExponent(), 0);
	}

	@Test
	public void badValuesThrowAndKeepState() {
		Light l = new Light();
		// 90 degrees is accepted as spot angle, and attenuation 0, 0, 2 is valid because not all
		// three terms are zero; both values must survive the rejected calls below.
		l.setSpotAngle(90);
		l.setAttenuation(0, 0, 2);
		assertThrows(IllegalArgumentException.class, () -> l.setSpotAngle(91));
		assertThrows(IllegalArgumentException.class, () -> l.setSpotAngle(-1));
		// An exponent of 129 is refused, while 64 is accepted in lightJob.
		assertThrows(IllegalArgumentException.class, () -> l.setSpotExponent(129));
		assertThrows(IllegalArgumentException.class, () -> l.setMode(Light.AMBIENT - 1));
		assertThrows(IllegalArgumentException.class, () -> l.setMode(Light.SPOT + 1));
		// All-zero attenuation and a negative term are both refused.
		assertThrows(IllegalArgumentException.class, () -> l.setAttenuation(0, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> l.setAttenuation(1, -1, 0));
		assertEquals(90, l.getSpotAngle(), 0);
		assertEquals(Light.DIRECTIONAL, l.getMode());
		assertEquals(2, l.getQuadraticAttenuation(), 0);
	}

	@Test
	public void duplicateGivesEqualSeparateLight() {
		Light l = new Light();
		l.setMode(Light.OMNI);
		l.setColor(0x102030);
		l.setAttenuation(2, 3, 4);
		Light d = (Light) l.duplicate();
		assertEquals(Light.OMNI, d.getMode());
		assertEquals(0x102030, d.getColor());
		assertEquals(4, d.getQuadraticAttenuation(), 0);
		// Changing the copy's colour leaves the original's colour unchanged.
		d.setColor(0);
		assertEquals(0x102030, l.getColor());
	}
}
