/*
 * Gathers app-wide constants (feature flags, size and length limits, service endpoint strings)
 * with a few mutable static fields that hold call state shared by every caller, plus three static
 * helpers. convertFileToByteArray reads a whole file into memory, convertByteArrayToFile writes
 * bytes into a file under the app's private storage, and TestName checks a user name against
 * ordered rules, showing a toast for the first rule it breaks. None of the helpers throws checked
 * exceptions: I/O failures are printed and show up as a null or possibly unwritten result.
 */
package com.lanlerel.lcwm.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Toast;

import com.lanlerel.lcwm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Common {
    public final static boolean VERBOSE = true;

    public final static boolean AGENT_ONLY = false;

    /**
     * Not final, so any code can flip it at runtime and every reader sees the same shared value.
     */
    public static boolean MainScreenCalled=true;
    public static final int MAX_USERNAME_LENGTH=20;
    public static final String HTTP_APPSPOT_DEFAULT="https://apprtc.appspot.com";
    /**
     * Starts equal to the default but is not final, so code may point it elsewhere at runtime;
     * readers always get the current value, not the default.
     */
    public static String HTTP_APPSPOT=HTTP_APPSPOT_DEFAULT;

    public final static String CAPTURE_IMAGE_FOLDER = "captured_images/";
    public final static int MAX_AUDIO_LENGTH = 2 * 60;                // 120 seconds
    public final static int MAX_AUDIO_SIZE = 10 * 1024 * 1024;        // 10 MB
    public final static int MAX_VIDEO_SIZE = 26 * 1024 * 1024;        // 26 MB
    public final static String IMGPAYLOAD = "http://203.0.113.10/";
    public final static boolean CFG_FLOATING_USERVIDEO=true;
    public final static boolean CFG_PHONE_REGISTER=false;
    public final static boolean CFG_AGENTFILTER=true;

    /**
     * Set to true if you need webvideo link displayed in a call
     */
    public  final static boolean CFG_WEBVIDEO_IN_CALL=false;

    // BROADCAST
    public  final static boolean  CFG_BROADCASTING=false;

    public  final static String   BROADCAST_URL="wss://203.0.113.20:8443/one2many";
    public  final static String   IMGPAYLOAD2 = "http://203.0.113.30/imageUpload/uploads/";

    /**
     * Mutable call state shared across the app: callername stays null until assigned, while
     * CALL_DURATION and whoIsTaking start at 0 and an empty string.
     */
    public static String callername;

    public static Long CALL_DURATION= 0L;
    public static String whoIsTaking="";

    public static final String PARTICIPANT = "https://app-service.example:8015";

    public static final String CHATSERVERURL = "https://app-service.example:8015";

    public static final String API_BASE_URL="http://203.0.113.10:8009/";

    public static final String MAIN_LINK1="https://app-service.example:10016/api/";

    /**
     * Each of these is MAIN_LINK1 plus a path, so changing MAIN_LINK1 moves all of them together;
     * for example VERIFY_NUMBER_REQUEST is MAIN_LINK1 followed by "Login".
     */
    public static final String VERIFY_NUMBER_REQUEST =MAIN_LINK1+"Login";

    public static final String VERIFY_EMAIL_REQUEST =MAIN_LINK1+"LoginEmail";
    public static final String VERIFY_SMS_CODE=MAIN_LINK1+"VerifyMsisdn";

    public static final String UPDATE_DATA =MAIN_LINK1+"UpdateData";

    public static final String UPDATE_STATUS =MAIN_LINK1+"UpdateStatus";
    public static final String UPDATE_CONNECTED =MAIN_LINK1+"UpdateConnected";

    public static final String UPLOAD_IMAGE=MAIN_LINK1+"UploadImage";

    public static final String GetStickers=MAIN_LINK1+"getStickers";
    public static final String GetStatWall=MAIN_LINK1+"GetWallStatsPeriod";
    public static final String GetStatStickers=MAIN_LINK1+"GetStickerStatsPeriod";

    public static final String AgentTOUSERMAP=MAIN_LINK1+"getAgentToUserCreditMap";
    public static final String Agents_GetUsersWaitingAnswer=MAIN_LINK1+"GetUsersWaitingAnswer";

    public static final String Agents_GetBestUsers=MAIN_LINK1+"GetBestUserList";
    public static final String Agents_GetFavorites=MAIN_LINK1+"GetFavoritesAndroid";
    public static final String GetStat=MAIN_LINK1+"GetAgentStatsPeriod";

    /**
     * Holds an HTML anchor, so it must be rendered as HTML for the link to appear rather than raw
     * tags.
     */
    public static final String TERMS_AND_CONDITIONS_LINK="I accept <a href=\"https://www.app-service.example/pp/termsLCWM.html\">Terms and Conditions</a>";


    /**
     * These endpoints spell out the host and path as literals instead of building on MAIN_LINK1,
     * so editing MAIN_LINK1 does not update them.
     */
    public static final String CreditOut   = "https://app-service.example:10016/api/getmyexpenses";

    public static final String CreditIn_getMyPlans   = "https://app-service.example:10016/api/getMyPlans";
    public static final String isAgent   = "https://app-service.example:10016/api/isAgent";
    public static final String chargeForCall   = "https://app-service.example:10016/api/chargeForCall";
    public static final String Buyplan   = "https://app-service.example:10016/api/buyPlan";
    public static final String getMyCallDuration   = "https://app-service.example:10016/api/getMyCallDuration";

    /**
     * Ends with a query parameter and '=', so callers append the value directly to this string.
     */
    public static final String SENDBROADCASTEMAIL = "https://broadcast-service.example/bc/presenter.php?msisdn=";

    public static final String getCreditPlans   = "https://app-service.example:10016/api/getCreditPlans";


    /**
     * Returns the full file contents, or null when the file cannot be opened or read (a missing
     * file raises FileNotFoundException, an IOException) or when memory runs out.
     */
    public static byte[] convertFileToByteArray(File f)
    {
        byte[] byteArray = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            InputStream inputStream = new FileInputStream(f);
            // The buffer size only sets how many bytes each read takes; the returned array is the
            // same whatever it is.
            byte[] b = new byte[2663];
            int bytesRead =0;

            // read may return fewer bytes than the buffer holds, so only bytesRead of them are
            // copied. The stream is closed even when reading fails.
            try
            {
                while ((bytesRead = inputStream.read(b)) != -1)
                {
                    bos.write(b, 0, bytesRead);
                }
            }
            finally
            {
                inputStream.close();
            }

            // Reached only when the loop hit end of stream, so byteArray is never set to partial
            // data.
            byteArray = bos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(OutOfMemoryError e)
        {
            // Catching OutOfMemoryError means a file too large for memory yields null instead of
            // crashing the caller.
            e.printStackTrace();
        }
        finally{
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byteArray;
    }





    /**
     * Writes byteData to FileName+extension inside the app-private "facecall" directory; extension
     * must carry its own dot, e.g. "photo" and ".jpg" give photo.jpg.
     */
    public static File convertByteArrayToFile(Context con,byte[] byteData ,String FileName ,String extension)
    {
        File file = null;
        try {

            ContextWrapper cw = new ContextWrapper(con.getApplicationContext());
            // getDir creates the directory when it does not yet exist, so the first call needs no
            // setup.
            File directory = cw.getDir("facecall", Context.MODE_PRIVATE);
            file = new File(directory, FileName+extension);

            // The boolean result is ignored: if the file already exists createNewFile returns
            // false, and the FileOutputStream below truncates it, so old contents are replaced.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(byteData);
                fos.flush();
            } finally {
                fos.close();
            }
        }  catch (IOException e){
            e.printStackTrace();
        }
        // file is assigned before writing, so an IOException during the write still returns a
        // non-null File whose contents may be empty or incomplete.
        return file;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing one toast; with a null
     * context it only returns the result. text must be non-null. Examples: " Anna" fails the trim
     * check, "Ann" fails the minimum length, "An  na" fails the double-space check, "1anna" fails
     * the first-character check, "Anna Lee" passes.
     */
    public static boolean TestName(Context con, String text) {
         boolean allowed=true;

         // trim strips leading and trailing characters up to and including space, so any such
         // character at either end changes the length.
         if (text.length()!=text.trim().length())
         {
             if (con!=null) {
                 Toast.makeText(con, R.string.nameerror_spaces1, Toast.LENGTH_SHORT).show();
             }
             allowed=false;
         }
         // LENGTH CHECK
         else if (text.length()>MAX_USERNAME_LENGTH)
         {
             if (con!=null) {
                 Toast.makeText(con, R.string.nameerror_len, Toast.LENGTH_SHORT).show();
             }
             allowed=false;
         }
         // LENGTH CHECK
         else if (text.length()<5)
         {
             if (con!=null) {
                 Toast.makeText(con, R.string.nameerror_len2, Toast.LENGTH_SHORT).show();
             }
             allowed=false;
         }
         // SPACE CHECK
         else if (text.length()!=text.replace("  "," ").length())
         {
             if (con!=null) {
                 Toast.makeText(con, R.string.nameerror_spaces2, Toast.LENGTH_SHORT).show();
             }
             allowed=false;
         }
         else
         {
             // Safe to index 0 here because every text reaching this branch has at least 5
             // characters.
             int fc=text.toCharArray()[0];

             // The first char passes if it is in 65-90 (ASCII upper case), in 97-122 (ASCII lower
             // case), or 128 and up. Digits, spaces and '{' fail.
             if (!((fc>=65) && (fc<=90)) &&
                     !((fc>=97) && (fc<=122)) &&
                     !((fc>=128))
                     )
             {
                 if (con!=null) {
                    Toast.makeText(con, R.string.nameerror_chr, Toast.LENGTH_SHORT).show();
                 }
                 allowed=false;
             }

         }

        return allowed;
    }
}
