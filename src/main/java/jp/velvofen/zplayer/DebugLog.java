/*
 * Writes timestamped debug lines to one UTF-8 file through a static BufferedWriter that all
 * callers share. open() must succeed first; until it does, logMessage() and debug() do nothing.
 * Output is buffered, so lines reach the file when flush() is called or the buffer fills. setTag()
 * changes the tag written in every following line.
 */
package jp.velvofen.zplayer;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DebugLog {
    /**
     * Null means no file is open, and every write method checks this before writing.
     */
    private static BufferedWriter writer = null;
    private static String tag = "tag";

    /**
     * Closes any earlier writer first, so a second open() switches files, then truncates the file
     * at path because append is false. If a constructor throws, the exception is printed and
     * writer stays null.
     */
    public static void open(String path){
        if(writer != null){
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }
        FileOutputStream fout = null;
        OutputStreamWriter fwriter = null;
        try {
            fout = new FileOutputStream(path,false);
            fwriter = new OutputStreamWriter(fout,"UTF-8");
            writer = new BufferedWriter(fwriter);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        finally {
            // writer is non-null only if all three constructors succeeded, so on failure the inner
            // streams already built are closed here.
            if(writer == null){
                if(fwriter != null){
                    try {
                        fwriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fout != null){
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static String timestamp(){
        Calendar cal = Calendar.getInstance();
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; the time uses the default time zone, with milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        return sdf.format(cal.getTime());
    }
    /**
     * Writes one line shaped "<timestamp> DEBUG:<tag>:<message>"; with the default tag and message
     * "x" the line ends in " DEBUG:tag:x", exactly as debug() writes it.
     */
    public static void logMessage(String message){
        if(writer != null){
            try {
                writer.write(timestamp());
                writer.write(" ");
                writer.write("DEBUG:");
                writer.write(tag);
                writer.write(":");
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void setTag(String tag){ DebugLog.tag = tag; }


    public static void debug(String message){
        if(writer != null){
            try {
                writer.write(timestamp());
                writer.write(" ");
                writer.write("DEBUG:");
                writer.write(tag);
                writer.write(":");
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void flush(){
        if(writer != null){
            try {
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
