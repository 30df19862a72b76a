/*
 * Sends one file as a multipart HTTP/1.1 POST with two parts: the file under "report" and a text
 * description under "package". The request blocks the calling thread. The response body is only
 * logged, and any failure is logged rather than thrown.
 */
package com.cybelix.game.android.crashreporter;

import com.cybelix.game.android.multipart.FilePart;
import com.cybelix.game.android.multipart.MultipartEntity;
import com.cybelix.game.android.multipart.Part;
import com.cybelix.game.android.multipart.StringPart;
import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FileUploader {

	private final DefaultHttpClient mHttpClient;

	public FileUploader() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);

		this.mHttpClient = new DefaultHttpClient(params);
	}

	public void uploadFile(File file, String postUrl, String extraInfo) {
		try {
			HttpPost httppost = new HttpPost(postUrl);

			// The part names are the form field names the server receives, in this order.
			Part[] parts = { new FilePart("report", file),
					new StringPart("package", extraInfo) };

			MultipartEntity me = new MultipartEntity(parts);
			httppost.setEntity(me);

			mHttpClient.execute(httppost, new FileUploadResponseHandler());

		} catch (Exception e) {
			Log.e(FileUploader.class.getName(), e.getLocalizedMessage(), e);
		}
	}

	private class FileUploadResponseHandler implements ResponseHandler {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// The whole response body is read into a string for logging, which consumes the
			// entity. null is returned because the result of execute is ignored.
			String responseString = EntityUtils.toString(response.getEntity());
			Log.d("UPLOAD", responseString);
			return null;
		}
	}

}
