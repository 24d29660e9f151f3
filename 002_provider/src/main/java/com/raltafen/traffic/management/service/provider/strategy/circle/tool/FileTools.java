/*
 * Saves and loads text files in a recentConfig directory resolved against the process working
 * directory, so a file written by saveFile is read back by readFile under the same name.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class FileTools {
    private static String dir="recentConfig";

    public static void saveFile(String fileName,String content){
        // The directory is created on first use; a later save with the same name overwrites the
        // existing file.
        File dirFile=new File(dir+File.separator);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        String fileAbsolute=dirFile.getAbsolutePath()+File.separator+fileName;
        File file=new File(fileAbsolute);
        try (FileOutputStream fileOutputStream=new FileOutputStream(file)){
            fileOutputStream.write(content.getBytes());
            if(!file.exists()){
                file.createNewFile();
            }
        } catch (IOException e) {
            // Failures are only printed, so the caller gets no signal that the save did not
            // happen.
            e.printStackTrace();
        }
    }

    public static String readFile(String fileName){
        String fileAbsolute=dir+File.separator+fileName;
        File file=new File(fileAbsolute);
        // Returns null both when the file is missing and when reading fails, so callers cannot
        // tell the two cases apart.
        if(file.exists()){
            try (Reader reader=new FileReader(file)){
                char[] buf=new char[1024];
                StringBuilder stringBuilder = new StringBuilder();
                int len;
                while ((len=reader.read(buf))!=-1){
                    stringBuilder.append(buf,0,len);
                    buf=new char[1024];
                }
                return stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
