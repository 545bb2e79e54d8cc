/*
 * Queues each upload task in turn and writes a progress marker through Errors.LogError after most
 * of them. It then deletes observed records older than 12 hours, and can separately queue a
 * technical-data task.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.util.Log;

import uk.co.mivifen.ceo.data.Database;

public class ActionUploads {
    /**
     * execute returns as soon as a task is queued, so the "(... Finished)" markers record queuing
     * order, not completion. With AsyncTask's default serial executor, the tasks then run one
     * after another in this order.
     */
    public static void UploadAll(Context context){
        Log.e("PaymyPCN","Upload Started......");
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Started)");
        new PCNUpload(context).execute();
        Log.e("PCNUpload","Finished");
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(PCN Finished)");
        new PhotoUpload(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Photos Finished)");
        new NoteUpload(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Notes Finished)");
        new GPSUpload(context).execute();
        new DriveOff(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Driveoff Finished)");
        new ObservedUpload(context).execute();
        Errors.LogError(context,-1,"ActionUploads::UploadAll","(Observed Finished)");
        // this will only delete observed that are over 12 hours old.
        DeleteObserved(context,12);
    }

    private static void DeleteObserved(Context context,int hours){
        new Database(context).DeleteObservedOverHours(hours);
    }
    // technical information being sent to server
    public static void SendTechnical(Context context){
        // The marker is written before the task is queued.
        Errors.LogError(context,-1,"SendTechnical::Manual","(Started)");
        new SendTechnical(context).execute();
    }
}
