package utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks the platform's executables, which lie on the class path under /bin/ARCH/.
 */
public class BinUtils {

	/**
	 * The platform folder name under /bin/, from the JVM's OS and architecture, e.g. linux-amd64
	 * or linux-aarch64.
	 */
	public static final String ARCH = System.getProperty("os.name").toLowerCase().replace(' ', '_') + "-"
			+ System.getProperty("os.arch");

	/**
	 * Copies the class path resource into dir under its own file name, makes it executable and
	 * returns it.
	 */
	public static File unpackResource(String resource, File dir) throws IOException {
		InputStream in = BinUtils.class.getResourceAsStream(resource);
		if (in == null)
			throw new FileNotFoundException("Resource not found: " + resource);
		// Only the last path segment names the copy, e.g. /bin/linux-amd64/dk.exe becomes
		// dir/dk.exe.
		File file = new File(dir, new File(resource).getName());
		try {
			// REPLACE_EXISTING lets a later unpack overwrite an earlier copy instead of failing
			// because the file exists.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		file.setExecutable(true);
		return file;
	}
}
