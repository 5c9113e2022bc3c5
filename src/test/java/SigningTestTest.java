import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningTestTest {

	@TempDir
	File dir;

	@BeforeAll
	static void token() throws Exception {
		TestToken.make();
	}

	@Test
	void signsWithTheFirstTokenFound() throws Exception {
		File in = new File(dir, "in.pdf");
		File out = new File(dir, "out.pdf");
		Files.write(in.toPath(), TestToken.pdf());
		SigningTest.main(new String[] {in.getPath(), out.getPath()});
		TestToken.verify(Files.readAllBytes(out.toPath()));
	}

	@Test
	void writesNothingWithoutATokenLibrary() throws Exception {
		File out = new File(dir, "out.pdf");
		Files.write(new File(dir, "in.pdf").toPath(), TestToken.pdf());
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.getPath());
		try {
			SigningTest.main(new String[] {new File(dir, "in.pdf").getPath(), out.getPath()});
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		assertFalse(out.exists());
		assertTrue(TestToken.output.toString().contains("Error: Keystore could not be initialized."));
	}
}
