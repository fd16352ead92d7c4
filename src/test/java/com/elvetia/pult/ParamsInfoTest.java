/*
 * Reads parameter descriptions with XMLDOMParser, both from the shipped paramsinfo file in English
 * and Russian and from small temporary files. It then feeds records through TextParser to check
 * that element names, parameter names, kinds and value types come from those descriptions. device
 * and param look entries up by id and fail the test with that id when it is absent. cadr packs a
 * record body into a CompCadr as a received frame would hold it, and each test using TextParser
 * first sets paramInfo on the application's GlobalVars.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The shipped parameter descriptions, as XMLDOMParser reads them and TextParser applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamsInfoTest
{
	/**
	 * The path is relative to the working directory, so the tests must run from the module root.
	 */
	static final File PARAMSINFO = new File("src/main/res/raw/paramsinfo");

	static XMLDevice device(ParamInfo info, String id)
	{
		// This is a linear search in which the first device with the id wins.
		for (XMLDevice device : info.devices)
		{
			if (device.id.equals(id))
				return device;
		}
		// Fails the test naming the missing id instead of returning null.
		throw new AssertionError("no device " + id);
	}

	static XMLParam param(XMLDevice device, String id)
	{
		for (XMLParam param : device.params)
		{
			if (param.id.equals(id))
				return param;
		}
		throw new AssertionError("no param " + id);
	}

	@Test
	public void shippedFileParsesInBothLanguages() throws IOException
	{
		ParamInfo en = new XMLDOMParser(PARAMSINFO, GlobalVars.LANG_ENG).parse();
		ParamInfo ru = new XMLDOMParser(PARAMSINFO, GlobalVars.LANG_RUS).parse();

		// Types, ids and structure are the same in both languages; only the texts differ between
		// en and ru.
		assertEquals("detectors", device(en, "D").type);
		assertEquals("auxiliary", device(en, "A").type);
		assertEquals("unknown", device(en, "H").type);
		assertEquals("Detector", device(en, "D").info.get(0));
		assertEquals("Детектор", device(ru, "D").info.get(0));

		assertEquals(Arrays.asList("State", "Session"), param(device(en, "D"), "S").visibility);
		// A param without a visibility attribute yields null, not an empty list.
		assertNull(param(device(en, "C"), "SerialNumber").visibility);

		XMLParam ramp = param(device(en, "A"), "Ramp");
		assertEquals("1", ramp.flag);
		assertEquals(3, ramp.values.size());
		// Ramp carries three values of different types; the third one is int.
		assertEquals("int", ramp.values.get(2).dt);

		assertEquals(Arrays.asList("Nitrogen", "Helium", "Hydrogen", "Argon"), param(device(en, "D"), "Gas").values.get(0).list);
		assertEquals("Азот", param(device(ru, "D"), "Gas").values.get(0).list.get(0));
		assertEquals(Arrays.asList("Second detector", "Sampling valve"), en.virtualDevices);
		assertEquals("Второй детектор", ru.virtualDevices.get(0));
	}

	@Test
	public void missingAttributesAndParamref() throws IOException
	{
		File file = File.createTempFile("paramsinfo", ".xml");
		// The device has no type attribute and selects its names through paramref Kind; Pos has
		// two names chosen the same way, while Flow has none.
		Files.write(file.toPath(), ("<paramsinfo><device id=\"V\" paramref=\"Kind\">"
				+ "<name en=\"Valve\"/><name en=\"Pump\"/>"
				+ "<param id=\"Kind\" visibility=\"Config\"><value/></param>"
				+ "<param id=\"Pos\"><value paramref=\"Kind\"><name en=\"Position\"/><name en=\"Speed\"/></value></param>"
				+ "<param id=\"Flow\"><value paramref=\"Kind\"/></param>"
				+ "</device></paramsinfo>").getBytes("UTF-8"));
		ParamInfo info = new XMLDOMParser(file, GlobalVars.LANG_ENG).parse();
		XMLDevice valve = device(info, "V");
		assertEquals("unknown", valve.type);
		assertEquals("Kind", valve.paramref);
		// A value with no dt attribute reads as unknown.
		assertEquals("unknown", param(valve, "Kind").values.get(0).dt);
		assertNull(param(valve, "Pos").flag);

		GlobalVars globalVars = (GlobalVars) RuntimeEnvironment.getApplication();
		globalVars.paramInfo = info;
		// Kind=1 picks index 1 of each referenced name list, so the device becomes Pump-1 and Pos
		// is named Speed.
		new TextParser(globalVars).parse(cadr("V1Kind=1i1\tV1Pos1i5\tV1Flow1i2\t"), new ParserAnswer());
		Element element = globalVars.elements.findElement("V", 1);
		assertEquals("Pump-1", element.getName());
		assertEquals("Speed", element.getParametrName(globalVars.elements.findParametr(element, "Pos"), 0));
		// A referenced value without texts falls back to the placeholder.
		assertEquals("_Flow_", element.getParametrName(globalVars.elements.findParametr(element, "Flow"), 0));
	}

	@Test(expected = IOException.class)
	public void brokenFileIsAnIOException() throws IOException
	{
		File file = File.createTempFile("paramsinfo", ".xml");
		// The file ends inside a tag, and parse reports the broken XML as an IOException.
		Files.write(file.toPath(), "<paramsinfo><device".getBytes("UTF-8"));
		new XMLDOMParser(file, GlobalVars.LANG_ENG).parse();
	}

	@Test
	public void textParserTakesNamesAndTypesFromTheFile() throws IOException
	{
		GlobalVars globalVars = (GlobalVars) RuntimeEnvironment.getApplication();
		globalVars.paramInfo = new XMLDOMParser(PARAMSINFO, GlobalVars.LANG_ENG).parse();
		// D1 takes its name and type from device D in the shipped file, and Ramp gets its three
		// values from one record.
		new TextParser(globalVars).parse(cadr("D1S1f12.5\tA1Ramp~3f10.0\t200.0\t5\t"), new ParserAnswer());

		Element detector = globalVars.elements.findElement("D", 1);
		assertEquals("Detector-1", detector.getName());
		assertEquals(Element.DETECTOR_TYPE, detector.Type);
		Parametr signal = globalVars.elements.findParametr(detector, "S");
		assertEquals("Signal", detector.getParametrName(signal, 0));
		assertTrue(signal.IsState() && signal.IsSession());
		assertEquals(Value.TYPE_FLOAT, signal.getStateSubParametr().values.get(0).dt);

		Parametr ramp = globalVars.elements.findParametr(globalVars.elements.findElement("A", 1), "Ramp");
		assertTrue(ramp.IsMode() && ramp.IsProgramming() && ramp.complexType);
		SubParametr levels = ramp.getModeSubParametr();
		assertEquals(Value.TYPE_FLOAT, levels.values.get(1).dt);
		// The value types follow the file's description of Ramp: float for the second value and
		// int for the third.
		assertEquals(Value.TYPE_INT, levels.values.get(2).dt);
	}

	static CompCadr cadr(String body)
	{
		CompCadr cadr = new CompCadr();
		byte[] bytes = body.getBytes();
		// The string's bytes must fit in Body or arraycopy throws; getBytes uses the platform
		// charset, which copies these ASCII bodies one byte per char.
		System.arraycopy(bytes, 0, cadr.Body, 0, bytes.length);
		cadr.Length = bytes.length;
		return cadr;
	}
}
