/*
 * Tests the non-window parts behind a submission: the checker's error lines, optional fields,
 * category lookup, number formats, and that DatafileBuilder gives the same bytes from a screenshot
 * path as from the loaded image. Each case writes an edited copy of the sample validation file
 * into a temporary directory and parses it.
 */
package EvdeMex;

import static org.junit.jupiter.api.Assertions.*;

import EvdeMex.support.ByteFormat;
import EvdeMex.validation.ValidationFile;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatafileTest{
	
	/**
	 * JUnit gives each test its own directory for this instance field and deletes it afterward.
	 */
	@TempDir Path dir;
	
	ValidationFile sample(String from, String to) throws Exception{
		Path file = Files.createTempFile(dir, "validation", ".txt");
		// Every occurrence of from is replaced; sample("", "") stands for the plain sample, since
		// that replacement changes nothing.
		Files.writeString(file, Files.readString(Paths.get("src/test/resources/validation.txt")).replace(from, to));
		return new ValidationFile(file.toString());
	}
	@Test
	void imageConstructorGivesTheSameXmlAsThePath() throws Exception{
		Path png = dir.resolve("shot.png");
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 4, 0x123456);
		ImageIO.write(image, "png", png.toFile());
		ValidationFile validation = sample("", "");
		assertArrayEquals(new DatafileBuilder(validation, png.toString()).toByteArray(),
				new DatafileBuilder(validation, ImageIO.read(png.toFile())).toByteArray());
		// With no category, the image constructor also refuses rather than build an empty datafile.
		assertThrows(DatafileBuilder.DatafileException.class, () -> new DatafileBuilder(sample("25,000,000", "26,000,000"), image));
	}
	@Test
	void readMeVersionIsTheVersionLine(){
		assertEquals(AppInfo.VERSION, AppInfo.getReadMeVersion());
	}
	@Test
	void checkerNamesEachProblem() throws Exception{
		assertTrue(sample("", "").isValid());
		assertTrue(sample("Version:    1.3", "Version: 1.2").isValid());
		assertEquals("Unsupported validation version: 1.4\n", sample("Version:    1.3", "Version: 1.4").getChecker().getErrorText());
		assertEquals("Missing field: Algorithm\n", sample("Algorithm:", "Method:").getChecker().getErrorText());
		assertEquals("Not a number: Total Memory: many bytes\n",
				sample("34,359,738,368 bytes", "many bytes").getChecker().getErrorText());
	}
	@Test
	void optionalFieldsMayBeAbsent() throws Exception{
		// Renaming the label removes every DIMM line, where the unedited sample has two.
		ValidationFile validation = sample("DIMM:", "Slot:");
		assertTrue(validation.isValid());
		assertEquals(0, sample("Sockets:", "Slots:").getSockets());
		assertNull(validation.getFirstDimmType());
		assertEquals(0, validation.getDimms().length);
		assertEquals(2, sample("", "").getDimms().length);
		// An empty screenshot path is accepted here, and the XML is read back as text to check
		// which elements appear.
		String xml = new String(new DatafileBuilder(sample("Operating System:", "OS:"), "").toByteArray());
		assertFalse(xml.contains("<software>"));
		assertTrue(xml.contains("<metadata name=\"clockSource\">10,000,000 Hz</metadata>"));
	}
	@Test
	void categoriesAndNumberFormats(){
		assertEquals("Pi-2.5b", SubmissionCategories.findCategory("Pi", "2,500,000,000"));
		assertNull(SubmissionCategories.findCategory("e", "25,000,000"));
		assertEquals("3,600,000,000", ByteFormat.formatSize(3600000000L));
		assertEquals("512 bytes", ByteFormat.formatBytes(512));
		assertEquals("1.50 MiB", ByteFormat.formatBytes(1572864));
	}
}
