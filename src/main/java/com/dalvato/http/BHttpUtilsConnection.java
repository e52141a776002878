package com.dalvato.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * This class manages HTTP connection and requests
 */
public class BHttpUtilsConnection
{
	static private final String TAG = "BHttpUtilsConnection - ";

	private DefaultHttpClient mHttpClient;
	protected HttpPost 		mHttpPost;

	/**
	 * Lazily builds one client that uses HTTP/1.1 and reuses it until a request fails.
	 */
	protected DefaultHttpClient getHttpClient()
	{
		if(mHttpClient != null)
		{
			return mHttpClient;
		}

		mHttpClient = new DefaultHttpClient();
		mHttpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		return mHttpClient;
	}
	/**
	 * The single HttpPost is reused, so a body set by an earlier call stays attached when a later
	 * call passes null data.
	 */
	protected HttpPost getHttpPost()
	{
		if(mHttpPost != null)
		{
			return mHttpPost;
		}
		mHttpPost = new HttpPost();
		return mHttpPost;
	}

	/**
	 * Send an HTTP POST request with binary data, and return answer data as bytes.
	 * @param a_Url POST URL
	 * @param a_Data POST binary data
	 * @return answer content as bytes.
	 * @throws IOException if an I/O error occurs.
	 */
	public byte[] post(String a_Url, byte[] a_Data)
	throws IOException, SyncException
	{
		return post(a_Url, a_Data, null);
	}

	/**
	 * Download a picture from the given URL (HTTP GET) and return it as PNG bytes.
	 * @param 	a_Url URL address String
	 * @return 	bytes of picture, or null if it could not be decoded
	 * @throws 	SyncException 
	 * @throws 	IOException if the request fails
	 */
	public byte[] getPicture(String a_Url) 
	throws IOException, SyncException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "getPicture: at URL=" + a_Url);

		HttpGet httpGet = new HttpGet();
		httpGet.setURI(URI.create(a_Url));

		HttpClient httpClient = getHttpClient();

		try 
		{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream is = httpResponse.getEntity().getContent();

			// Any decodable image is re-encoded as PNG; if decoding fails, null is returned
			// instead of raw bytes.
			Bitmap picture = BitmapFactory.decodeStream(is);
			byte[] pictureAsStream= null;
			if(picture != null)
			{
				ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();
				if (byteArrayOs != null) 
				{
					picture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOs);
					pictureAsStream = byteArrayOs.toByteArray();
				}
			}
			return pictureAsStream;
		} 
		catch (Exception e) 
		{
			// Dropping the client after a failure makes the next call build a fresh one.
			mHttpClient = null;
			throw new IOException (e.getLocalizedMessage());
		}
	}

	/**
	 * Send an HTTP POST request with binary data, and return answer data as bytes.
	 * @param a_Url POST URL
	 * @param a_Data POST binary data
	 * @param a_Encoding Optional encoding.
	 * @return answer content as bytes in the given encoding.
	 * @throws IOException if an I/O error occurs.
	 */
	public byte[] post(String a_Url, byte[] a_Data, String a_Encoding)
	throws IOException, SyncException
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "send: at URL=" + a_Url + " with encoding=" + a_Encoding);

		getHttpPost().setURI(URI.create(a_Url));

		if (a_Data != null)
		{
			mHttpPost.setEntity(new ByteArrayEntity( a_Data ));
		}
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try
		{
			HttpClient httpClient = getHttpClient();
			// BasicResponseHandler throws for status codes of 300 and above, which ends up as an
			// IOException here.
			String res = httpClient.execute(mHttpPost, responseHandler);

			if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "send: result=" + res);

			// Without an encoding the platform default charset is used; an unknown encoding name
			// raises an exception that is turned into an IOException.
			return ( TextUtils.isEmpty( a_Encoding ) ? res.getBytes( ) : res.getBytes( a_Encoding ) );
		} 
		catch (Exception e)
		{
			mHttpClient = null;
			throw new IOException (e.getLocalizedMessage());
		}
	}
	
	public void open()
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "open");
		mHttpClient = getHttpClient();
		mHttpPost = getHttpPost();
	}
	
	public void close()
	{
		if (AppConfig.DEBUG) Log.d("VODAFONEBACKUP", TAG + "close");
		// Aborting cancels an in-flight post; the client itself is kept.
		if( mHttpPost != null )
		{
			mHttpPost.abort();
			mHttpPost = null;
		}
	}
}
