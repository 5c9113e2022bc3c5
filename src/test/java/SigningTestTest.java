/*
 * Runs SigningTest.main as a command line would, with input and output paths in a JUnit temp
 * folder. With the token library in java.io.tmpdir, the output file must hold a verifying
 * signature. With tmpdir pointed at the empty temp folder, no output file is written and the error
 * line reaches standard output, which TestToken.output captures.
 */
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
	void writesNothingWithoutATokenLibrary() throws Throwable {
		File in = new File(dir, "in.pdf");
		File out = new File(dir, "out.pdf");
		Files.write(in.toPath(), TestToken.pdf());
		TestToken.withTmpdir(dir, () -> SigningTest.main(new String[] {in.getPath(), out.getPath()}));
		assertFalse(out.exists());
		assertTrue(TestToken.output.toString().contains("Error: Keystore could not be initialized."));
	}
}
