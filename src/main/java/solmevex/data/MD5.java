package solmevex.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 checksums of files.
 */
public class MD5 {

	/**
	 * Lower-case hex MD5 of the file's bytes.
	 */
	public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
	}

}
