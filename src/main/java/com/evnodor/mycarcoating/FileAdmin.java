package com.evnodor.mycarcoating;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes one app-private file as UTF-8 text.
 */
public class FileAdmin {
    private Context context;
    private String fileName;

    public FileAdmin(Context c, String name){
        context  = c;
        fileName = name;
    }

    /**
     * The whole text exactly as written, line ends included, or null when the file does not exist.
     */
    public String readFile() throws IOException {
        File file = context.getFileStreamPath(fileName);
        if(!file.exists()){
            return null;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        FileInputStream fin = context.openFileInput(fileName);
        byte[] buffer = new byte[1024];
        int len;
        while((len = fin.read(buffer)) > 0){
            text.write(buffer, 0, len);
        }
        fin.close();
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * mode 0 (Context.MODE_PRIVATE) replaces the file, Context.MODE_APPEND adds to its end.
     */
    public void writeFile(int mode, String text) throws IOException {
        FileOutputStream fout = context.openFileOutput(fileName, mode);
        fout.write(text.getBytes(StandardCharsets.UTF_8));
        fout.close();
    }
}
