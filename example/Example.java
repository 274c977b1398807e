/*
 * The download finishes before any key work, since fileDownload returns its byte count directly;
 * genKeys runs only when isNeedGenKeys says keys are needed, and the ICCID is always printed.
 */
import com.renvanix.cypher.KEYSUtilProxy;
import com.torsazo.telecompos.util.DownFileUtil;

import java.io.File;

/*
 * Downloads URL into FILE, then makes the terminal's keys where needed and reads the card's ICCID.
 * Arguments: URL FILE SIZE.
 */
public class Example {

	public static void main(String[] args) {
		// args[1] is the target file and args[0] the URL; an offset of 0 starts a fresh download,
		// and args[2] is the expected total size.
		int done = new DownFileUtil().fileDownload(new File(args[1]), args[0], 0,
				Integer.parseInt(args[2]), percent -> System.out.println(percent + "%"));
		System.out.println("bytes: " + done);
		if (KEYSUtilProxy.isNeedGenKeys()) {
			System.out.println("public key: " + KEYSUtilProxy.genKeys());
		}
		System.out.println("ICCID: " + KEYSUtilProxy.getCardICCID());
	}
}
