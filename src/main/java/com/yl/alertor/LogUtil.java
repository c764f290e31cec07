/*
 * Appends one timestamped line to yl_logs.txt in an "alertor" folder on external storage. If
 * storage is not mounted, nothing is written and true is still returned; false means an
 * IOException occurred while writing or closing.
 */
package com.yl.alertor;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	
	public static boolean saveLog(String info) {
		boolean bRet = true;
		// Pattern gives the year/month/day date and the 24-hour time of the call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date dt = new Date();
		String t = sdf.format(dt);
		FileWriter fw = null;
				
		try {
			if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				String m_strSavePath = Environment.getExternalStorageDirectory() + "/alertor/";
				File pfdir = new File(m_strSavePath);
				if ( !pfdir.exists() ) {
					// mkdir makes only the last folder and its result is ignored; a failure shows
					// up as an IOException when the file is created.
					pfdir.mkdir();
				}
				File dbfile = new File(m_strSavePath, "yl_logs.txt");
				if ( dbfile.exists() ) {
				} else {
					dbfile.createNewFile();
				}
				// true opens the file in append mode, so earlier lines are kept.
				fw = new FileWriter(dbfile.getAbsolutePath(), true);
				fw.write(t + ": " + info + "\r\n");
			}
		} catch ( IOException e ) {
			e.printStackTrace();
			bRet = false;
		} finally {
			try {
				// 存储不可用或打开失败时没有可关闭的文件
				if ( fw != null ) {
					fw.close();
				}
			} catch ( IOException e ) {
				e.printStackTrace();
				bRet = false;
			}
		}
		
		return bRet;
	}

}
