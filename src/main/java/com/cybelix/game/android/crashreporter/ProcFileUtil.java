/*
 * Reads a process's user id from the status file inside the given /proc directory by scanning for
 * the line whose key is exactly "Uid". It returns UNKNOWN_UID when the file is missing or
 * unreadable, no such line is found, or any read or parse step throws.
 */
package com.cybelix.game.android.crashreporter;

import com.cybelix.game.android.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ProcFileUtil {

	public static final int UNKNOWN_UID = -1;
	
	public static int getUid(File procDir) {
		int ret = UNKNOWN_UID;
		File statusFile = new File(procDir, "status");
		if (statusFile.exists() && statusFile.canRead()) {
			InputStream in = null;
			Reader reader = null;
			BufferedReader br = null;
			try {
				in = new FileInputStream(statusFile);
				reader = new InputStreamReader(in, "utf-8");
				br = new BufferedReader(reader);
				String line = null;
				while ((line = br.readLine()) != null) {
					// contains() is only a quick filter, because keys such as "Uid" can appear
					// inside other text; the line must then split into exactly two parts on ':'
					// with a key equal to "Uid", so "Uid:\t1000\t1001\t1001\t1001" gives "1000",
					// the first tab-separated field.
					if (line.contains("Uid")) {
						String[] array = line.split(":");
						if (array != null && array.length == 2) {
							String title = array[0];
							String uids = array[1];
							if (title != null && title.equals("Uid")) {
								uids = uids.trim();
								array = uids.split("\t");
								if (array != null && array.length > 0) {
									// A non-numeric first field makes valueOf throw
									// NumberFormatException, which the catch below logs, so ret
									// stays UNKNOWN_UID.
									ret = Integer.valueOf(array[0]);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(e);
			} finally {
				// Each stream is closed on its own and close failures are ignored, so one failing
				// close does not stop the others.
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return ret;
	}
}
