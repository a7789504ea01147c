/*
 * Provides small storage helpers: building a file Uri, checking external storage, and reading or
 * writing one Java-serialized object in a private app file. loadObject and saveObject work as a
 * pair on the same file name. saveObject overwrites the file in MODE_PRIVATE, and loadObject
 * returns null when the file is absent or cannot be read.
 */
package app.sharing;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage {
    public static Uri getFileUri(Context context, File target) {
        Uri photoUri = null;
        // Any exception while building the Uri is printed, and null is returned.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(target);
            } else {
                photoUri = Uri.fromFile(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoUri;
    }

    public static Object loadObject(String cacheFile, Context context){
        Object readObj = null;
        FileInputStream is = null;
        ObjectInputStream ois = null;
        try {
            is = context.openFileInput(cacheFile);
        } catch(FileNotFoundException e){
            return null;
        }
        try {
            ois = new ObjectInputStream(is);
            readObj = ois.readObject();
        } catch (Exception e) {
            // Unreadable content yields whatever has been read so far.
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it, so the raw
                // stream is closed directly only when the object stream was never created.
                if(ois != null){
                    ois.close();
                    ois = null;
                } else if(is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return readObj;
    }

    public static boolean isExternalStorageMounted() {
        // Only an exact MEDIA_MOUNTED state counts, so a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean saveObject(String cacheFile, Context context, Object writeObj){
        boolean isSaved = false;
        FileOutputStream os = null;
        ObjectOutputStream oos = null;
        try {
            os = context.openFileOutput(cacheFile, Context.MODE_PRIVATE);
        } catch (Exception e) {
            return false;
        }
        try {
            oos = new ObjectOutputStream(os);
            oos.writeObject(writeObj);

            // The object stream is flushed before the file stream closes so that buffered
            // serialized bytes reach the file. isSaved becomes true only after both steps succeed.
            oos.flush();
            if(os != null){
                os.close();
                os = null;
            }
            isSaved = true;
        } catch (IOException e) {
            isSaved = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                os = null;
            }
            if(oos != null){
                try {
                    oos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                oos = null;
            }
        }
        return isSaved;
    }
}
