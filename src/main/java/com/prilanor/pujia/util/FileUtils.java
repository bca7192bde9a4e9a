package com.prilanor.pujia.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.prilanor.pujia.App;
import com.prilanor.pujia.data.DataConest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything under it. A null or missing path does
     * nothing. Children are removed first because File.delete only succeeds on an empty directory.
     */
    public static void deleteFile(String path) {
        CLog.i("delete" + path);
        if(path == null) {
            return;
        }
        File file = new File(path);
        if(file.exists() == false){
            return;
        }
        if (file.isFile()) {    
            file.delete();    
        } else if (file.isDirectory()) {    
            File[] files = file.listFiles();   
            for(int i=0; i<files.length; i++){    
                deleteFile(files[i].getPath());    
            }    
        }
        // For a directory, this removes it once its children are gone.
        file.delete();  
    }

    /**
     * Deletes what a data zip was unpacked into: the data of "<name>.zip" lies in
     * Android/obb/<name>/ under SDPATH. Paths of other data files do nothing.
     */
    public static void deleteZip(String zipPath) {
        String name = new File(zipPath).getName();
        if (name.endsWith(".zip")) {
            deleteFile(DataConest.SDPATH + "/Android/obb/" + name.substring(0, name.length() - 4));
        }
    }

    public static void uninstall(String packageName) {
        Intent intent = new Intent();      
        intent.setAction(Intent.ACTION_DELETE);      
        intent.setData(Uri.parse("package:" + packageName));      
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);   
    }

    public static void install(String filePath){      
        Intent intent = new Intent(Intent.ACTION_VIEW);      
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");      
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);    
    } 

    public static void open(String packageName) {
        Intent intent = new Intent();      
        CLog.v(packageName);
        intent = App.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        // No intent when the package is gone or has no launcher activity: nothing opens.
        if (intent != null) App.getContext().startActivity(intent);
    }

	/**
	 * Saves the bitmap as a JPEG at quality 100 and returns the path built for it, or null when the
	 * file cannot be created. A file already at that path is replaced.
	 */
	public static String writeImgToFile(Bitmap bitmap, String uniqueId) {
		String fileDirPath = DataConest.IMGSAVE;
		File fileDir = new File(fileDirPath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The directory path is joined without a separator, so IMGSAVE must end in one. With
		// uniqueId "42" the file is IMGSAVE + "pujia_42.jpg".
		String fileName = fileDirPath + "pujia_" + uniqueId + ".jpg";
		File file = new File(fileName);
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			DataOutputStream bos = new DataOutputStream(fos);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			try {
				bos.flush();
			} catch (IOException e) {
			}
			try {
				bos.close();
			} catch (IOException e) {
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return fileName;
	}
}
