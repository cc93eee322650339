package com.welriria.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welriria.app.TappedApp;

import app.data.AppUtils;
import app.data.AsyncLoader;
import app.data.Prefs;

import app.plist.Dictionary;
import app.plist.Value;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Worker started with push data that downloads the configuration dictionary again.
 */
public class RTWorker extends Worker {

    public RTWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        
		// Parse data
		
    	Data data = getInputData();    	
		// If pushData doesn't parse to a dictionary, the work ends as failure.
		Dictionary dict = (Dictionary)AppUtils.parseJson(data.getString("pushData"));
		
		if (dict != null) {
			
			// Download new data
			
	        String configurationURL = TappedApp.resort.resortData.getString("configurationURL");
	        
		    Request.Builder builder = new Request.Builder();
		    builder.url(configurationURL);
		    Request request = builder.build();
		            
		    // The loader builds its shared client on its first request; a push may start the
		    // process before any request, so a plain client stands in until then.
		    OkHttpClient client = AsyncLoader.client != null ? AsyncLoader.client : new OkHttpClient();
		    // try-with-resources closes the response on every path.
		    try (okhttp3.Response response = client.newCall(request).execute()) {
						
			    // An unsuccessful HTTP response is retried. An unparsable body or any exception
			    // fails for good.
			    if (response.isSuccessful()) {
	            	// The body can be read only once: the same text is parsed and then stored.
	            	String body = response.body().string();
	            	Dictionary dictionary = (Dictionary)Value.parse(body.getBytes());
	            	if (dictionary != null) {
						// The configuration is stored only after it parses. The valid date is
						// stored in seconds so it fits an int.
						Prefs.setString("configurationDictionary", body);
						Prefs.setInt("configurationValidDate", (int)(System.currentTimeMillis()/1000));
		            	return Result.success();
	            	} else
						return Result.failure();
					} else
						return Result.retry(); 
			    
			} catch (Exception e) {
				return Result.failure();
			}

	    } else
			return Result.failure();
    }
}
