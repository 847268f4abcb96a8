package com.cyretra.essenzaapp.util;

import android.content.Context;
import android.util.Log;

import com.cyretra.essenzaapp.config.EnvironmentConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Static helper class for logging
 * <p>
 * Provides simple static methods that take a tag and message. Each message is sent to the production
 * log (in production builds), written to a file in external cache storage (when saving logs for debug
 * is enabled) and written to logcat (when real-time logging is enabled).
 */
public class DebugLog {

    /**
     * The file name of the external file we use to store log messages
     */
    private static final String LOG_FILE_NAME = "debug-log.txt";

    /**
     * Whether messages are written to logcat
     */
    private static boolean loggingEnabled;

    /**
     * App context, used for writing the log file
     */
    private static Context appContext;

    /**
     * Setter for app context
     * @param context The app context
     */
    public static void setContext(Context context){
        appContext = context;
    }

    /**
     * Log a verbose message to logcat (if enabled) and to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    public static void logVerbose(String tag, String message){
        // Each logging method runs the same three sinks in the same order: production log, then
        // log file, then logcat. The production and file sinks do not depend on loggingEnabled, so
        // turning real-time logging off never stops the other two.
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.v(tag, message);
        }
    }

    /**
     * Log an info message to logcat (if enabled) and to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    public static void logInfo(String tag, String message){
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Log a debug message to logcat (if enabled) and to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    public static void logDebug(String tag, String message){
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Log a warning message to logcat (if enabled) and to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    public static void logWarning(String tag, String message){
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.w(tag, message);
        }
    }

    /**
     * Log an error message to logcat (if enabled) and to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    public static void logError(String tag, String message){
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Log an error message with a throwable to logcat (if enabled) and the message
     * to the log file (if saving logs is enabled)
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     * @param throwable The throwable to log to logcat
     */
    public static void logErrorWithThrowable(String tag, String message, Throwable throwable){
        logToProductionLog(tag, message);
        writeToLogFile(tag, message);
        if (loggingEnabled) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Log a message to the production log
     *
     * @param tag The tag to use when logging. Keep this short
     * @param message The message to log
     */
    private static void logToProductionLog(String tag, String message) {

        // Only production builds forward to the production log; in every other build this sink is
        // skipped and only the file and logcat sinks can fire.
        if (!EnvironmentConfig.isProductionBuild) {
            return;
        }

        // The tag and message are joined as "tag - message", so tag "Net" with message "timeout"
        // is sent as "Net - timeout".
        com.crashlytics.android.Crashlytics.log(String.format("%s - %s", tag, message));
    }
    
    /**
     * Is real-time logging enabled?
     * Meaning, are the logging methods in this class writing to Logcat 
     * output in real-time
     * @return Is real-time logging enabled?
     */
    public static boolean isLoggingEnabled(){
        return loggingEnabled;
    }

    /**
     * Enable or disable real-time logging
     * Meaning, enable or disable the logging methods in this class
     * writing to Logcat output in real-time
     * 
     * @param loggingEnabled True to enable real-time logging, or false to disable
     */
    public static void setLoggingEnabled(boolean loggingEnabled) {
        DebugLog.loggingEnabled = loggingEnabled;
    }

    /**
     * Is saving logs for later review ("debug") enabled?
     * Meaning, will the logging methods in this class write to
     * a log file
     * @return Is saving logs for debugging enabled?
     */
    public static boolean isSaveLogsForDebugEnabled(){
        // The flag lives in Preferences rather than in a field, so it outlives the process, and it
        // is read again on every write; it defaults to false when the key was never stored.
        return Preferences.getBoolean("enableSaveLogsForDebug", false);
    }
    
    /**
     * Enable or disable saving logs for later review ("debug")
     * Meaning, enabling saving logs in a file which can be retrieved later
     * @param enabling Enable debugging or not?
     */
    public static void setSaveLogsForDebugEnabled(boolean enabling){
        Preferences.putBoolean("enableSaveLogsForDebug", enabling);
    }
    
    /**
     * Writes a message to the log file
     * @param tag Class and method info
     * @param message The message to write to the file
     */
    public static void writeToLogFile(String tag, String message){
        // A null context means setContext has not been called yet, so getLogFile would fail;
        // messages logged before that point are dropped from the file without notice.
        if(appContext == null){ // Can't do anything if we don't have context
            return;
        }

        // Is debugging turned on?
        if(!isSaveLogsForDebugEnabled()){
            return;
        }

        BufferedWriter bufferedWriter = null;

        try {
            File logFile = getLogFile();

            // The file is opened and closed again for every message, so each line reaches disk at
            // once, at the cost of one open per log call.
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true)); // true for append, doesn't overwrite
            // Each line is timestamp, tag and message, for example "<time> - Net: timeout", and
            // one newline follows it.
            String messageToLog = String.format("%s - %s: %s", org.joda.time.DateTime.now().toString(), tag, message);
            bufferedWriter.append(messageToLog);
            bufferedWriter.newLine(); // newline for each message
        } catch (IOException ioException) {
            // Failures are reported to logcat only, never through the logging methods, so a broken
            // log file cannot make writeToLogFile call itself again.
            if(loggingEnabled){
                Log.e("Log", "Error in writeToLogFile trying to write to file", ioException);
            }
        } finally {
            try {
                if(bufferedWriter != null){
                    bufferedWriter.close();
                }
            } catch (IOException ioException) {
                if(loggingEnabled){
                    Log.e("Log", "Error in writeToLogFile trying to close BufferedWriter", ioException);
                }
            }
        }
    }


    /**
     * Gets the contents of the log file
     *
     * @return The log file contents as a string
     */
    public static String getLogFileContents(){

        // Every early exit and error here returns a readable message instead of null, so callers
        // can always show the result.
        if(appContext == null){ // Can't do anything if we don't have context
            return "in getLogFileContents: Context is null, can not get file contents";
        }

        StringBuilder fileContentsStringBuilder = new StringBuilder();
        BufferedReader reader = null;
        File logFile = getLogFile();

        if (!logFile.exists()) {
            return "in getLogFileContents: File does not exist.";
        }

        try {
            reader = new BufferedReader(new FileReader(logFile));

            String line;
            // readLine drops line terminators, so one is added back after each entry.
            while ((line = reader.readLine()) != null) {
                fileContentsStringBuilder.append(line).append('\n');
            }
        } catch (IOException ioException) {
            if(loggingEnabled){
                Log.e("Log", "Error in getLogFileContents getting file contents", ioException);
            }

            // On a read error, the text read so far is kept and this error note is appended after
            // it.
            fileContentsStringBuilder.append("ERROR in getLogFileContents: IOException getting file contents\r\n");
        }
        finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException ioException) {
                if(loggingEnabled){
                    Log.e("Log", "Error in getLogFileContents trying to close BufferedReader", ioException);
                }

                fileContentsStringBuilder.append("ERROR in getLogFileContents: IOException trying to close BufferedReader\r\n");
            }
        }

        return fileContentsStringBuilder.toString();
    }

    /**
     * Deletes the log file if it exists
     *
     */
    public static void clearLogFile(){

        if(appContext == null){ // Can't do anything if we don't have context
            return;
        }

        File logFile = getLogFile();

        if (!logFile.exists()) {
            return;
        }

        // The result of delete is ignored, so a failed delete leaves the old contents in place
        // without notice.
        logFile.delete();
    }

    /**
     * Helper method to get the log File
     * @return The log file
     */
    public static File getLogFile(){
        // The caller must make sure appContext is set, because this method does not check it. If
        // getExternalCacheDir returns null, File treats the name as a relative path.
        return  new File(appContext.getExternalCacheDir(), LOG_FILE_NAME);
    }

}
