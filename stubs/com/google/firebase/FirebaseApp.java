// Stand-in for Firebase's FirebaseApp (not served here): it writes the call to the Android log.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        return new FirebaseApp();
    }
}
