/*
 * Copies a bundled database from assets into a directory on first use and leaves any existing copy
 * untouched.
 */
package cn.ralrinex.tool;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ABIOUtil {

	/**
	 * 把 assets 中的数据库 name 复制到 dir/name（已存在时不复制）
	 */
	public static void importSQLitDB(Context context, String dir, String name) {
		File dbFile = new File(dir, name);
		if (dbFile.exists()) {
			return;
		}
		new File(dir).mkdirs();
		try {
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(dbFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			LogHelper.e("importSQLitDB", e.getMessage());
			// A partly written file is deleted, because the exists check would otherwise skip it
			// on every later call.
			dbFile.delete();
		}
	}
}
