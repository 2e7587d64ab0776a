/*
 * Builds the SQL for a trigger that fires after an update to the Setting row with id
 * timekeeper_capture_time_access, but only when its name changes from a value other than '0' to
 * '0'. The trigger then deletes all ProposedEntry and CapturedTime rows and sets ref_value to -1
 * on the SyncParameter row with id 3.
 */
package com.telvofen.time.utils;

public class TriggersUtils {

    public static final String CAPTURE_ACCESS_LOST = "CaptureAccessLost";

    public static String getTriggerForCaptureAccessLost(){
        return "CREATE TRIGGER "+ CAPTURE_ACCESS_LOST +" AFTER UPDATE ON "+ "Setting" +" WHEN OLD."+ "id" +" = '"+ "timekeeper_capture_time_access" + "'" +" " +
                "AND OLD."+ "name"+" <> '"+ "0"+"' " +
                "AND NEW."+ "name"+" = '"+ "0"+"'" +

                " BEGIN " +
                   "DELETE FROM "+ "ProposedEntry"+"; " +
                   "DELETE FROM "+ "CapturedTime"+"; " +
                   "UPDATE "+ "SyncParameter"+" SET "+ "ref_value"+" = "+ -1L+" WHERE "+ "id" +" = "+ 3+";"+
                " END";
    }
}
