package com.norbetro.ydbleapi.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * 把HashMap<String, String>保存在应用私有文件中
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> syncHashMapFromFile(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (HashMap<String, String>) in.readObject();
        } catch (FileNotFoundException e) {
            return new HashMap<String, String>();
        } catch (IOException | ClassNotFoundException e) {
            MyLogger.ddLog(TAG).e("读取文件失败 " + fileName + ": " + e);
            return new HashMap<String, String>();
        }
    }

    public static void syncHashMapToFile(Context context, HashMap<String, String> map, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        } catch (IOException e) {
            MyLogger.ddLog(TAG).e("写入文件失败 " + fileName + ": " + e);
        }
    }
}
