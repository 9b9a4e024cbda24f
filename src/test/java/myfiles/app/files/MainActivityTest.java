package myfiles.app.files;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startListsTheHomeDirectory() throws Exception {
		file("b.txt", "b");
		new java.io.File(home, "a").mkdir();
		start();
		assertEquals(home.getPath(), path());
		assertEquals(java.util.Arrays.asList("a", "b.txt"), names());
	}

}
