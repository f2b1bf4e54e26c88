/*
 * Appends readable OTA progress records to a file named ota at the root of external storage, and
 * can truncate that file or copy it into a TextView. Each writer opens the file in append mode,
 * writes one block and closes it again, so records persist between calls and no stream stays open.
 * Blocks end with a dashed line, and header blocks start with a row of equals signs and a
 * timestamp. Failures to open the file are ignored by the writers.
 */
package com.torterex.smarty.domain.applogic.ota;

import android.os.Environment;
import android.widget.TextView;

import com.torterex.common.GPStreamUtil;
import com.torterex.smarty.SmartyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs FW download and upload progress to a file on external storage.
 */
public class OtaProgressLogger
{
    /**
     * Fixed at class load. In non-debug builds every writer returns at once. clearLog and showLog
     * do not consult this flag.
     */
    private static final boolean ENABLED = SmartyApp.getInstance().isDebugBuild();
    private static final String LINE_SEPERATER = "------------------------------";
    /**
     * The path is fixed at class load from the external storage root reported at that moment.
     */
    private static final File LOG_OTA = new File(Environment.getExternalStorageDirectory(),
            "ota");

    /**
     * Truncates the file by opening it without append and writing a single line separator, so the
     * log is left holding one empty line rather than deleted; this runs in release builds too.
     */
    public static void clearLog()
    {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(LOG_OTA));
            out.println();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the view, then appends the file line by line with a newline after each; if the file
     * cannot be opened or read, the text is replaced with a short message, and the reader is
     * closed quietly in finally.
     */
    public static void showLog(TextView tv)
    {
        tv.setText("", TextView.BufferType.EDITABLE);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(LOG_OTA));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                tv.append(line);
                tv.append("\n");
            }
            reader.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            tv.setText("error opening log");
        } catch (IOException e2) {
            tv.setText("error reading log");
        } finally {
            GPStreamUtil.closeQuietly(reader);
        }
    }

    /**
     * Formats the current clock with the default locale's date and time style.
     */
    public static String getTime()
    {
        return SimpleDateFormat.getDateTimeInstance().format(new Date());
    }

    public static void beginLoggingOtaDownload()
    {
        beginLoggingOtaHeader("Downloading FW");
    }

    public static void beginLoggingOtaUpload()
    {
        beginLoggingOtaHeader("Uploading FW");
    }

    /**
     * Shared by the download and upload headers; writes an equals line, the header, the time and
     * the dashed separator.
     */
    private static void beginLoggingOtaHeader(String header)
    {
        if (!ENABLED) {
            return;
        }
        PrintStream out = null;
        try {
            // True opens the file in append mode; without it, each record would erase the earlier
            // log.
            out = new PrintStream(new FileOutputStream(LOG_OTA, true));
            out.println("=================================");
            out.println(header);
            out.println(getTime());
            out.println(LINE_SEPERATER);
        } catch (FileNotFoundException e) {
            // Logging is best effort; ignore.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes a blank line, the header after three asterisks, the message, then the dashed
     * separator.
     */
    public static void printUpdate(String header, String msg)
    {
        if (!ENABLED) {
            return;
        }
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(LOG_OTA, true));
            out.println();
            out.println("*** " + header);
            out.println(msg);
            out.println(LINE_SEPERATER);
        } catch (FileNotFoundException e) {
            // Logging is best effort; ignore.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes the bare message with no blank line or separator, so successive calls form adjacent
     * lines inside the current block.
     */
    public static void printUpdate(String msg)
    {
        if (!ENABLED) {
            return;
        }
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(LOG_OTA, true));
            out.println(msg);
        } catch (FileNotFoundException e) {
            // Logging is best effort; ignore.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same layout as the two-argument printUpdate, but the header is the fixed word ERROR with no
     * asterisks.
     */
    public static void printError(String errorMsg)
    {
        if (!ENABLED) {
            return;
        }
        PrintStream out = null;
        try {
            out = new PrintStream(new FileOutputStream(LOG_OTA, true));
            out.println();
            out.println("ERROR");
            out.println(errorMsg);
            out.println(LINE_SEPERATER);
        } catch (FileNotFoundException e) {
            // Logging is best effort; ignore.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
