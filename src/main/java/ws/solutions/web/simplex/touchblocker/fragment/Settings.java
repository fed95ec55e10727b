/*
 * Keeps two one-time flags as marker files in the app's private files directory. RemoveAds and
 * RemoveRateButton create a file, and IsAdRemoved and IsRateUsRemoved report whether it exists.
 * Only the file's presence matters; its content is never read here.
 */
package ws.solutions.web.simplex.touchblocker.fragment;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Settings {

    private static String removeAds = "ads-remove.lol";
    private static String rateApp = "rate-app.lol";

    public static void RemoveAds(Context context){
        CreateFile(context, removeAds);
    }

    public static void RemoveRateButton(Context context){ CreateFile(context, rateApp); }

    /**
     * FileOutputStream creates the file or truncates an existing one, so repeated calls leave a
     * single marker. If the file cannot be opened, the error is only printed and the flag stays
     * unset.
     */
    private static void CreateFile(Context context, String fileName){
        File path = context.getFilesDir();

        File file = new File(path, fileName);

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write("text-to-write".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is still null when the constructor threw, so there is nothing to close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean IsAdRemoved(Context context){
        try{
            File file = new File(context.getFilesDir(), removeAds);
            return file.exists();
        }catch (Exception ex){
            // If exception show no ad
            return  true;
        }
    }

    /**
     * Unlike IsAdRemoved, any exception here reaches the caller.
     */
    public static boolean IsRateUsRemoved(Context context){
        File file = new File(context.getFilesDir(), rateApp);
        return file.exists();
    }
}
