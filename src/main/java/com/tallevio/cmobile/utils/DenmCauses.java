/*
 * Loads the causes raw resource once through CauseFileLoader and caches the result for every later
 * call. A parse failure propagates and leaves the cache null, so the next call retries.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;

import com.tallevio.cmobile.R;

import java.io.IOException;
import java.io.InputStream;

public class DenmCauses {

    private static CauseFile causeFile;

    public static synchronized CauseFile getCausesFile(Context context) {
        if (causeFile == null){
            InputStream inputStream = context.getResources().openRawResource(R.raw.causes);
            causeFile = CauseFileLoader.loadCauses(inputStream);
            try {
                inputStream.close();
            } catch (IOException ignored) {}
        }
        return causeFile;
    }

}
