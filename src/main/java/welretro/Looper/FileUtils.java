/*
 * Reads a raw resource into one string, line by line, for callers that need the whole text at
 * once; a missing resource or read error is printed and the text read so far is returned, which
 * may be empty.
 */
package welretro.Looper;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
	public static String readTextFromRaw(Context context, int resourceId) {
		StringBuilder buf = new StringBuilder();
		BufferedReader in = null;

		try {
			InputStream inputStream = context.getResources().openRawResource(resourceId);
			in = new BufferedReader(new InputStreamReader(inputStream));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
				// Every line ends with CRLF, the last one included, whatever its original line
				// ending was.
				buf.append("\r\n");
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}

		return buf.toString();
	}
}
